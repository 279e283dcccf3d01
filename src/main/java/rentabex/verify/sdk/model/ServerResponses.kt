package rentabex.verify.sdk.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** Answer of the server's authentication: a token and the SDK configuration. */
data class AuthResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: AuthData?
)

data class AuthData(
    @SerializedName("token") val token: String?,
    @SerializedName("sdkConfig") val sdkConfig: SdkConfigData?
)

/** The configuration the server gives the SDK, under the server's names. */
data class SdkConfigData(
    @SerializedName("isNfcScanningEnabled") val isNfcScanningEnabled: Boolean,
    @SerializedName("isFaceMatchingEnabled") val isFaceMatchingEnabled: Boolean,
    @SerializedName("isPassiveLivenessEnabled") val isPassiveLivenessEnabled: Boolean,
    @SerializedName("isOcrEnabled") val isOcrEnabled: Boolean,
    @SerializedName("isMrzEnabled") val isMrzEnabled: Boolean,
    @SerializedName("showInstructions") val showInstructions: Boolean,
    @SerializedName("isNfcSkippable") val isNfcSkippable: Boolean,
    @SerializedName("nfcMaximumRetries") val nfcMaximumRetries: Int?
)

data class UploadFileResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: FileKeyData?
)

data class FileKeyData(
    @SerializedName("fileKey") val fileKey: String?
)

data class VerificationResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: VerificationIdData?
)

data class VerificationIdData(
    @SerializedName("verificationId") val verificationId: String?
)

/** The stored data of one verification, as the server keeps it. */
data class ScanData(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: JsonObject?
)
