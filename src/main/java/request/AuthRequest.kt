/*
 * Authentication request body; Gson omits a null deviceId from the JSON by default.
 */
package request

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("sdkKey") val sdkKey: String,
    @SerializedName("sdkSecret") val sdkSecret: String,
    @SerializedName("deviceId") val deviceId: String?
)
