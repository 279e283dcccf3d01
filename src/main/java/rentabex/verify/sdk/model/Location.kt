/*
 * Latitude and longitude pair, serialized by Gson under those names.
 */
package rentabex.verify.sdk.model

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double
)
