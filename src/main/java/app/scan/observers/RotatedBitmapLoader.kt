/*
 * Reads the session's captured image, turns it by its EXIF rotation and re-encodes it as JPEG at
 * quality 90; a missing or undecodable image yields an empty array instead of throwing.
 */
package app.scan.observers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import app.passport.SessionData
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayOutputStream

/** The captured document image, turned upright as its EXIF orientation says, as JPEG bytes. */
class RotatedBitmapLoader : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        val bytes = SessionData.getInstance().capturedImage ?: return ByteArray(0)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return ByteArray(0)
        // Orientation is read from the original bytes because the decoded bitmap keeps no EXIF
        // data; rotationDegrees is 0, 90, 180 or 270.
        val degrees = ExifInterface(bytes.inputStream()).rotationDegrees
        // Zero reuses the decoded bitmap; for 90 degrees a 4000x3000 image becomes a filtered
        // 3000x4000 copy.
        val rotated = if (degrees == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true
        )
        return ByteArrayOutputStream().also { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
