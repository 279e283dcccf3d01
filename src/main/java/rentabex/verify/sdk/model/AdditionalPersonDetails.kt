/*
 * A mutable holder whose public fields all start null, except tag at 0, so whoever fills it sets
 * only the elements it has.
 */
package rentabex.verify.sdk.model

/** The holder's additional details, as the chip's DG11 keeps them. */
class AdditionalPersonDetails {
    var custodyInformation: String? = null
    var nameOfHolder: String? = null
    var fullDateOfBirth: String? = null
    /**
     * Elements that can repeat are lists of strings, one entry per value.
     */
    var otherNames: List<String>? = null
    var otherValidTDNumbers: List<String>? = null
    var permanentAddress: List<String>? = null
    var personalNumber: String? = null
    var personalSummary: String? = null
    var placeOfBirth: List<String>? = null
    var profession: String? = null
    /**
     * Kept as raw bytes, unlike the text fields.
     */
    var proofOfCitizenship: ByteArray? = null
    var tag: Int = 0
    var tagPresenceList: List<Int>? = null
    var telephone: String? = null
    var title: String? = null
}
