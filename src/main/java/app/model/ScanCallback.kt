package app.model

import android.graphics.Bitmap

/** Receives the face found on the scanned document (or the placeholder when none was found). */
interface ScanCallback {
    fun onResult(bitmap: Bitmap?)
}
