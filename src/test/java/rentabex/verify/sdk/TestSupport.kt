package rentabex.verify.sdk

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Looper
import app.nfc.DocumentChip
import net.sf.scuba.tlv.TLVOutputStream
import org.jmrtd.lds.LDSFileUtil
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import java.io.ByteArrayOutputStream

/** Runs the main looper until [value] gives an answer (the server and the chip answer on other threads). */
fun <T : Any> await(value: () -> T?): T {
    repeat(3000) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no answer within 30 s")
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

/** The IsoDep of a tag talks to the chip held to the phone. */
@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip?.transceive(data) ?: throw TagLostException()

    companion object {
        var chip: DocumentChip? = null
    }
}
