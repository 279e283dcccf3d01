package app.common

import android.graphics.Bitmap

/** Keeps the face image read from the document's chip for the current verification. */
class ImageStore {
    var image: Bitmap? = null
        private set

    /**
     * A null bitmap is accepted and clears the image, as reset does.
     */
    fun store(bitmap: Bitmap?) {
        image = bitmap
    }

    fun reset() {
        image = null
    }

    companion object {
        val shared = ImageStore()
    }
}
