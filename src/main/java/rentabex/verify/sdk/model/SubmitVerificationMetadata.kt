/*
 * Holds the device and context details sent with a verification submission. Gson reads and writes
 * each property under the snake_case key named in its @SerializedName. gender and extraData
 * default to null when they are not supplied.
 */
package rentabex.verify.sdk.model

import com.google.gson.annotations.SerializedName

internal data class SubmitVerificationMetadata(
    @SerializedName("timestamp")
    val timestamp: String,
    @SerializedName("location")
    val location: Location,
    @SerializedName("device_ipv4")
    val deviceIp4: String,
    @SerializedName("device_ipv6")
    val deviceIp6: String,
    @SerializedName("system_name")
    val systemName: String,
    @SerializedName("system_version")
    val systemVersion: String,
    @SerializedName("device_identifier")
    val deviceIdentifier: String,
    @SerializedName("device_type")
    val deviceType: String,
    @SerializedName("gender")
    val gender: String? = null,
    @SerializedName("extra_data")
    val extraData: ExtraData? = null
)
