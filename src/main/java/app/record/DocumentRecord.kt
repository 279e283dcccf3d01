package app.record

/** DG11 of the card: the document's type, series and issuing country. */
class DocumentRecord(dataGroup: ByteArray) {
    private val fields = readRecordFields(dataGroup)

    fun documentType(): String? = fields[0]
    fun documentSeries(): String? = fields[1]
    fun issuingCountry(): String? = fields[2]
}
