package app.record

/** DG10 of the card: the holder's address and the date it was recorded. */
class AddressRecord(dataGroup: ByteArray) {
    private val fields = readRecordFields(dataGroup)

    fun address(): String? = fields[0]
    fun addressDate(): String? = fields[1]
}
