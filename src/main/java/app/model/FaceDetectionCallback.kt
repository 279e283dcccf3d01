package app.model

import android.graphics.Bitmap

/** Result of the face search on the document: the face found, else the placeholder, goes to the scan callback. */
class FaceDetectionCallback(
    private val placeholderBitmap: Bitmap?,
    private val scanCallback: ScanCallback
) : (Bitmap?) -> Unit {
    override fun invoke(face: Bitmap?) {
        scanCallback.onResult(face ?: placeholderBitmap)
    }
}
