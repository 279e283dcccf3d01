package app.record

/** DG1 of the card: the holder's name, gender, nationality, birth and expiry dates. */
class PersonRecord(dataGroup: ByteArray) {
    private val fields = readRecordFields(dataGroup)

    fun name(): String? = fields[0]
    fun gender(): String? = fields[1]
    fun nationality(): String? = fields[2]
    fun birthDate(): String? = fields[3]
    fun expiryDate(): String? = fields[4]
}
