package app.record

/** DG6 of the card: the parts of the holder's name and the date they were last updated. */
class NameRecord(dataGroup: ByteArray) {
    private val fields = readRecordFields(dataGroup)

    fun firstName(): String? = fields[0]
    fun middleName(): String? = fields[1]
    fun lastName(): String? = fields[2]
    fun nickname(): String? = fields[3]
    fun alias(): String? = fields[4]
    fun suffix(): String? = fields[5]
    fun updateDate(): String? = fields[6]
}
