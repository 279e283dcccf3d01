/*
 * Supported document types with display labels; the companion's Passport returns PASSPORT.
 */
package rentabex.verify.sdk.model

enum class DocumentType(val displayName: String) {
    OMAN_ID("Oman ID"),
    PASSPORT("Passport");

    companion object {
        val Passport: DocumentType get() = PASSPORT
    }
}
