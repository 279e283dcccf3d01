package rentabex.verify.sdk.model

import android.nfc.tech.IsoDep

/** Holds the IsoDep of the tag last delivered to the chip reading screen. */
object TagProvider {
    private var current: IsoDep? = null

    fun setTag(isoDep: IsoDep?) {
        current = isoDep
    }

    fun getTag(): IsoDep? = current

    fun closeTag() {
        try {
            current?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        current = null
    }
}
