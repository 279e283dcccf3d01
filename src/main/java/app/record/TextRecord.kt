package app.record

/** DG4 of the card: a free text and its reference. */
class TextRecord(dataGroup: ByteArray) {
    private val fields = readRecordFields(dataGroup)

    fun toText(): String? = fields[0]
    fun reference(): String? = fields[1]
}
