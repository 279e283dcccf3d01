/*
 * Gson serializer for DocumentVerification. It writes five properties and passes the nested parts
 * back through the serialization context.
 */
package app.common

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import rentabex.verify.sdk.model.DocumentVerification

/** Writes a verification with its parts through their own serializers. */
class DocumentVerificationAdapter : JsonSerializer<DocumentVerification> {
    override fun serialize(
        src: DocumentVerification,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()
        // context.serialize uses whatever adapter the Gson instance has for the type, so artifacts
        // go through ArtifactsAdapter when it is registered.
        jsonObject.add("meta_data", context.serialize(src.metaData))
        // addProperty with a null value stores a JSON null.
        jsonObject.addProperty("document_type", src.documentType)
        jsonObject.add("data", context.serialize(src.data))
        jsonObject.add("artifacts", context.serialize(src.artifacts))
        jsonObject.addProperty("capture_mode", src.captureMode)
        return jsonObject
    }
}
