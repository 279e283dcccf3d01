/*
 * Declares the calls the host app makes into the SDK and resolves their implementation from the
 * Koin container; initialize answers through AuthCallback, while the verification calls answer
 * through a ScanDocumentResult lambda.
 */
package rentabex.verify.sdk

import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.utils.KoinEnvironment

/** The SDK's public API. */
interface VerifySDKManager {
    fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String,
        extraData: ExtraData?,
        callback: AuthCallback
    )

    fun verify(documentType: DocumentType, callback: (ScanDocumentResult) -> Unit)

    fun getVerificationResult(verificationId: String, callback: (ScanDocumentResult) -> Unit)

    fun submitVerification(verification: DocumentVerification)

    companion object {
        /** The one manager of the running SDK (kept by its Koin container). */
        fun getInstance(): VerifySDKManager {
            // getInstance fails fast with IllegalStateException while KoinEnvironment.koin is
            // null, so it cannot be called before the container is started.
            val koin = KoinEnvironment.koin
                ?: throw IllegalStateException("Koin has not been initialized. Call KoinEnvironment.initKoin(context) first.")
            // Resolves by the inferred type VerifySDKManager; Koin itself throws if no such
            // definition is declared.
            return koin.get()
        }
    }
}
