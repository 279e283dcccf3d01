package rentabex.verify.sdk

import android.graphics.Rect
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Looper
import app.nfc.DocumentChip
import com.google.mlkit.vision.text.Text
import net.sf.scuba.data.Gender
import net.sf.scuba.tlv.TLVOutputStream
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import java.io.ByteArrayOutputStream

/** Runs the main looper until [value] gives an answer (the server and the chip answer on other threads). */
fun <T : Any> await(value: () -> T?): T {
    // 3000 rounds of about 10 ms give the 30 s in the message; each round idles the main looper so
    // callbacks posted from other threads run.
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
        // Field i is tagged 0x80 + i: the first field gets 0x80, the second 0x81.
        fields.forEachIndexed { i, field -> writeTag(0x80 + i); writeValue(field.toByteArray()) }
    }
    val file = ByteArrayOutputStream()
    // The outer tag comes from the data group number, so the bytes parse as that group's file.
    TLVOutputStream(file).apply { writeTag(LDSFileUtil.lookupTagByDataGroupNumber(dataGroup)); writeValue(body.toByteArray()) }
    return file.toByteArray()
}

/** An ICAO DG2 holding one JPEG face of [width] x [height]. */
fun faceDataGroup(jpeg: ByteArray, width: Int, height: Int): ByteArray {
    // Everything except the image size and JPEG bytes is left zero or unspecified.
    val face = FaceImageInfo(
        Gender.MALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0,
        intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), FaceImageInfo.FACE_IMAGE_TYPE_BASIC,
        FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNSPECIFIED, 0, 0, emptyArray(),
        width, height, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
    )
    return DG2File(listOf(FaceInfo(listOf(face)))).encoded
}

/** ML Kit's result for a frame with one block per MRZ line, each line one word. */
fun recognised(vararg lines: String): Text {
    // Every block, line and element gets the same empty rectangle.
    val rect = Rect(0, 0, 0, 0)
    val blocks = lines.map { line ->
        val element = Text.Element(line, rect, emptyList<Any>(), "und", null, 1f, 0f, emptyList<Any>())
        val textLine = Text.Line(line, rect, emptyList<Any>(), "und", null, listOf(element), 1f, 0f)
        Text.TextBlock(line, rect, emptyList<Any>(), "und", null, listOf(textLine))
    }
    return Text(lines.joinToString("\n"), blocks)
}

/** The IsoDep of a tag talks to the chip held to the phone. */
@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    /**
     * With no chip set, the exchange throws TagLostException, as when the card leaves the field.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip?.transceive(data) ?: throw TagLostException()

    companion object {
        var chip: DocumentChip? = null
    }
}
