/*
 * Writes MainData as a JSON object that includes a section only when it is present and differs
 * from its type's no-argument instance. With every section null or default, the output is {}.
 */
package app.common

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan

class MainDataSerializer : JsonSerializer<MainData> {
    override fun serialize(
        src: MainData,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()

        // Serialize non-empty or non-default fields
        if (src.scan != null && src.scan != Scan()) {
            jsonObject.add("scan", context.serialize(src.scan))
        }
        if (src.nfc != null && src.nfc != NFC()) {
            // The key is "NFC" in upper case, unlike the other two keys.
            jsonObject.add("NFC", context.serialize(src.nfc))
        }

        if (src.liveness != null && src.liveness != Liveness()) {
            jsonObject.add("liveness", context.serialize(src.liveness))
        }

        return jsonObject
    }
}
