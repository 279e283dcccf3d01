/*
 * Gson serializer for Artifacts. It writes each of six file-key fields under a snake_case name and
 * omits any whose key is an empty string.
 */
package app.common

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import rentabex.verify.sdk.model.Artifacts

/** Writes only the artifacts that have a file key. */
class ArtifactsAdapter : JsonSerializer<Artifacts> {
    override fun serialize(
        src: Artifacts,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()
        // mapOf keeps insertion order, so the properties come out in this order.
        mapOf(
            "front_document" to src.frontDocument,
            "back_document" to src.backDocument,
            "manual_document" to src.manualDocument,
            "ocr" to src.ocr,
            "chip" to src.chip,
            "chip_image" to src.chipImage
        ).forEach { (name, fileKey) ->
            if (fileKey.isNotEmpty()) jsonObject.addProperty(name, fileKey)
        }
        // With every key empty the result is an empty object, {}.
        return jsonObject
    }
}
