package app.record

/** DG13 of the card: the issuing authority and the date of issue. */
class DateRecord(dataGroup: ByteArray) {
    private val fields = readRecordFields(dataGroup)

    fun issuingAuthority(): String? = fields[0]
    fun issueDate(): String? = fields[1]
}
