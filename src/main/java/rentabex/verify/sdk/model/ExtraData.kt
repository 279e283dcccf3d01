package rentabex.verify.sdk.model

import com.google.gson.annotations.SerializedName

/** Extra data of the host app's user, sent along with the verification metadata. */
data class ExtraData(
    @SerializedName("data")
    val data: Map<String, String> = emptyMap()
)
