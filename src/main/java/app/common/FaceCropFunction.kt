/*
 * Crops a bitmap around the first detected face, padded by 20% on each side and clamped to the
 * bitmap, then passes the crop to the callback, or null when there is no face.
 */
package app.common

import android.graphics.Bitmap
import app.model.FaceDetectionCallback
import com.google.mlkit.vision.face.Face

class FaceCropFunction(
    private val bitmap: Bitmap,
    private val callback: FaceDetectionCallback
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // Unchecked cast: a result that is not a list throws ClassCastException here.
        val faces = result as List<Face>
        if (faces.isNotEmpty()) {
            val face = faces[0]
            val bounds = face.boundingBox

            // Adding margin (20%)
            val marginX = bounds.width() * 0.2f
            val marginY = bounds.height() * 0.2f

            // Ensure proper cropping bounds
            val xStart = (bounds.left - marginX).toInt().coerceAtLeast(0)
            val yStart = (bounds.top - marginY).toInt().coerceAtLeast(0)
            val xEnd = (bounds.right + marginX).toInt().coerceAtMost(bitmap.width)
            val yEnd = (bounds.bottom + marginY).toInt().coerceAtMost(bitmap.height)

            val croppedBitmap = Bitmap.createBitmap(
                bitmap,
                xStart,
                yStart,
                xEnd - xStart,
                yEnd - yStart
            )

            callback(croppedBitmap)
        } else {
            callback(null) // No face detected
        }
    }
}
