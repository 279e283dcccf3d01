/*
 * A Robolectric shadow for YuvImage. It converts the real image's NV21 bytes to RGB one pixel at a
 * time and builds a bitmap from them. It then crops that bitmap to the requested rectangle and
 * JPEG-encodes the crop into the caller's stream.
 */
package rentabex.verify.sdk.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/** Robolectric has no YuvImage encoder (ML Kit turns camera frames into bitmaps with it): NV21 to JPEG here. */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val (w, h, nv21) = Triple(image.width, image.height, image.yuvData)
        val colors = IntArray(w * h) { i ->
            val (row, col) = i / w to i % w
            val y = (nv21[i].toInt() and 0xff).toDouble()
            // Index of this pixel's chroma pair. In NV21 the full-size Y plane is followed by
            // interleaved V,U pairs, one pair per 2×2 block. For example, with w=4 and h=4, pixel
            // (row 3, col 1) reads index 16 + 1*4 + 0 = 20.
            val uv = w * h + (row / 2) * w + (col / 2) * 2
            val v = (nv21[uv].toInt() and 0xff) - 128.0
            val u = (nv21[uv + 1].toInt() and 0xff) - 128.0
            // Uses BT.601 full-range coefficients, with each channel clamped to 0..255; for
            // example, y=128 with u=v=0 gives grey (128,128,128).
            Color.rgb((y + 1.402 * v).toInt().coerceIn(0, 255), (y - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255),
                (y + 1.772 * u).toInt().coerceIn(0, 255))
        }
        val bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888)
        // The result is whatever Bitmap.compress reports for the cropped bitmap.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
