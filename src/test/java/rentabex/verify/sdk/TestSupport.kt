package rentabex.verify.sdk

import android.os.Looper
import net.sf.scuba.tlv.TLVOutputStream
import org.jmrtd.lds.LDSFileUtil
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Runs the main looper until [value] gives an answer (the server and the chip answer on other threads). */
fun <T : Any> await(value: () -> T?): T {
    repeat(1500) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no answer within 15 s")
}

/** One of the card's own data groups: its tag around the fields, tagged 0x80 + field number. */
fun record(dataGroup: Int, vararg fields: String): ByteArray {
    val body = ByteArrayOutputStream()
    TLVOutputStream(body).apply {
        fields.forEachIndexed { i, field -> writeTag(0x80 + i); writeValue(field.toByteArray()) }
    }
    val file = ByteArrayOutputStream()
    TLVOutputStream(file).apply { writeTag(LDSFileUtil.lookupTagByDataGroupNumber(dataGroup)); writeValue(body.toByteArray()) }
    return file.toByteArray()
}
