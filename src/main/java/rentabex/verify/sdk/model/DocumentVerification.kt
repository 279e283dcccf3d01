/*
 * Shapes the verification body that Gson turns into JSON, each property written under its
 * SerializedName key, for example metaData as meta_data and captureMode as capture_mode. MainData
 * groups the camera scan, the chip data and the liveness result, each nullable; Gson drops null
 * members by default, so a missing part is left out of the JSON rather than sent as null. Scan,
 * NFC and Artifacts default every string to empty, so an unread value is sent as "" and its key
 * stays present. Artifacts carries the file keys the server returned for uploaded files.
 */
package rentabex.verify.sdk.model

import com.google.gson.annotations.SerializedName

/** The verification submitted to the server. */
data class DocumentVerification(
    @SerializedName("meta_data")
    val metaData: MetaDataModel,
    @SerializedName("document_type")
    val documentType: Int,
    @SerializedName("data")
    val data: MainData,
    @SerializedName("artifacts")
    val artifacts: Artifacts,
    @SerializedName("capture_mode")
    val captureMode: Int
)

/**
 * With all defaults, MainData() serializes to {} under Gson's default settings; a present nfc is
 * written under the upper-case key NFC, unlike the other lower-case keys.
 */
data class MainData(
    @SerializedName("scan")
    val scan: Scan? = null,
    @SerializedName("NFC")
    val nfc: NFC? = null,
    @SerializedName("liveness")
    val liveness: Liveness? = null
)

/** Data read from the document by the camera. */
data class Scan(
    @SerializedName("details") val details: String = "",
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("date_of_birth") val dateOfBirth: String = "",
    @SerializedName("date_of_expiry") val dateOfExpiry: String = "",
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("address") val address: String = "",
    @SerializedName("phone") val phone: String = "",
    @SerializedName("gender") val gender: String = ""
)

/** Data read from the document's chip. */
data class NFC(
    @SerializedName("reference") val reference: String = "",
    @SerializedName("alias") val alias: String = "",
    @SerializedName("suffix") val suffix: String = "",
    @SerializedName("nickname") val nickname: String = "",
    @SerializedName("country_of_issue") val countryOfIssue: String = "",
    @SerializedName("issuing_authority") val issuingAuthority: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("gender") val gender: String = "",
    @SerializedName("nationality") val nationality: String = "",
    @SerializedName("date_of_expiry") val dateOfExpiry: String = "",
    @SerializedName("address") val address: String = "",
    @SerializedName("date_of_birth") val dateOfBirth: String = "",
    @SerializedName("fingerprint") val fingerprint: String = "",
    @SerializedName("document_series") val documentSeries: String = "",
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("middle_name") val middleName: String = "",
    @SerializedName("document_type") val documentType: String = "",
    @SerializedName("date_of_issue") val dateOfIssue: String = "",
    @SerializedName("update_date") val updateDate: String = "",
    @SerializedName("address_date") val addressDate: String = ""
)

/**
 * Defaults to completed false, skipped false and an empty score; the score is a string, so a value
 * such as 0.87 travels as "0.87".
 */
data class Liveness(
    @SerializedName("completed") val completed: Boolean = false,
    @SerializedName("skipped") val skipped: Boolean = false,
    @SerializedName("score") val score: String = ""
)

/** File keys of the uploaded artifacts. */
data class Artifacts(
    @SerializedName("front_document") val frontDocument: String = "",
    @SerializedName("back_document") val backDocument: String = "",
    @SerializedName("manual_document") val manualDocument: String = "",
    @SerializedName("ocr") val ocr: String = "",
    @SerializedName("chip") val chip: String = "",
    @SerializedName("chip_image") val chipImage: String = ""
)
