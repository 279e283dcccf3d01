package rentabex.verify.sdk.utils

import android.graphics.Bitmap
import android.graphics.Color

/** Finds glare on a document frame: the share of blown-out pixels (all channels near white). */
object GlareDetector {
    private const val BRIGHTNESS = 240
    private const val GLARE_RATIO = 0.05

    fun isGlareDetected(bitmap: Bitmap): Boolean {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val glare = pixels.count {
            Color.red(it) >= BRIGHTNESS && Color.green(it) >= BRIGHTNESS && Color.blue(it) >= BRIGHTNESS
        }
        return glare > pixels.size * GLARE_RATIO
    }
}
