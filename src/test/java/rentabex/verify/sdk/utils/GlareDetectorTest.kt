/*
 * Robolectric tests that run GlareDetector.isGlareDetected on a synthetic 200×120 bitmap. They
 * expect glare when a centred white square is present and none on a uniform grey-brown frame.
 */
package rentabex.verify.sdk.utils

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlareDetectorTest {

    /** A grey document frame, with a blown-out white square of [glareSide] pixels in its middle. */
    private fun frame(glareSide: Int): Bitmap {
        val width = 200
        val height = 120
        val pixels = IntArray(width * height) { i ->
            val x = i % width - (width - glareSide) / 2
            val y = i / width - (height - glareSide) / 2
            if (x in 0 until glareSide && y in 0 until glareSide) Color.WHITE else Color.rgb(150, 140, 120)
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    @Test
    fun glareIsFoundOnAFrameWithABrightPatch() {
        assertTrue(GlareDetector.isGlareDetected(frame(glareSide = 50)))
    }

    @Test
    fun plainFrameHasNoGlare() {
        assertFalse(GlareDetector.isGlareDetected(frame(glareSide = 0)))
    }
}
