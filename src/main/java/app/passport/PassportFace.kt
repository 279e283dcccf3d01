package app.passport

import android.graphics.Bitmap

/** The holder's face read from the chip. */
class PassportFace {
    var bitmap: Bitmap? = null
        private set

    fun setFace(face: Bitmap?) {
        bitmap = face
    }
}
