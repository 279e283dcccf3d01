/*
 * Builds a new Gson on each call with custom adapters registered for DocumentVerification,
 * MainData and Artifacts, so those types go through the adapters instead of default reflection.
 */
package app.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.MainData

object GsonProvider {
    fun createGson(): Gson {
        return GsonBuilder()
            .registerTypeAdapter(DocumentVerification::class.java, DocumentVerificationAdapter())
            .registerTypeAdapter(MainData::class.java, MainDataSerializer())
            .registerTypeAdapter(Artifacts::class.java, ArtifactsAdapter())
            .create()
    }
}
