package app.nfc

import android.util.Base64
import org.jmrtd.lds.icao.DG2File

/** Takes the first face image out of an encoded DG2 and gives it as Base64 text. */
class PassportImageParser(private val dg2: ByteArray?) {

    fun parse(): String {
        val imageInfo = DG2File(dg2!!.inputStream()).faceInfos.first().faceImageInfos.first()
        val image = imageInfo.imageInputStream.use { it.readBytes() }
        return Base64.encodeToString(image, Base64.DEFAULT)
    }
}
