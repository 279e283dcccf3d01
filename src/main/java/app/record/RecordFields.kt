package app.record

import app.passport.LivenessConfigHolder
import net.sf.scuba.tlv.TLVInputStream

/**
 * The card's own data groups hold plain records: one TLV (the data group's tag) whose value is a
 * list of TLV fields, tag 0x80 + field number, value UTF-8 text. Dates are yyyyMMdd; text in
 * another script may be written as \uXXXX escapes, which are decoded. Returns the fields by number.
 */
internal fun readRecordFields(dataGroup: ByteArray): Map<Int, String> {
    val outer = TLVInputStream(dataGroup.inputStream())
    // The outer tag and length are only skipped, so any data group tag is accepted.
    outer.readTag()
    outer.readLength()
    val fields = TLVInputStream(outer.readValue().inputStream())
    val result = HashMap<Int, String>()
    while (fields.available() > 0) {
        val tag = fields.readTag()
        fields.readLength()
        // Tag 0x81 becomes field 1. A repeated tag keeps its last value.
        result[tag - 0x80] = LivenessConfigHolder.instance.decodeUnicode(String(fields.readValue(), Charsets.UTF_8))
    }
    return result
}
