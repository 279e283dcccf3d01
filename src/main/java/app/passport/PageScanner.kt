package app.passport

/**
 * The scanned MRZ's key to the chip (BAC) and to the submitted scan data: document number,
 * birth and expiry dates (yyMMdd), as the MRZ parsers leave them.
 */
class PageScanner private constructor() {
    var documentNumber: String? = null
    var birthDate: String? = null
    var expiryDate: String? = null

    /** The dates as read from the MRZ (yyMMdd). */
    val birthDateRaw: String? get() = birthDate
    val expiryDateRaw: String? get() = expiryDate

    companion object {
        val instance = PageScanner()
    }
}
