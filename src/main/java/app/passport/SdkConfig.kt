/*
 * Holds process-wide mutable settings for the verification flow in a single object, so every
 * screen reads the same values. The defaults leave every feature off and the status
 * NOT_INITIALIZED until initialize runs.
 */
package app.passport

import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus

object SdkConfig {
    var apiKey: String? = null
    var nfcEnabled: Boolean = false
    var faceEnabled: Boolean = false
    var livenessEnabled: Boolean = false
    var ocrEnabled: Boolean = false
    var mrzEnabled: Boolean = false
    var showInstructions: Boolean = false
    var nfcSkippable: Boolean? = false
    var retryCount: Int? = null
    var sdkStatus: SDKStatus = SDKStatus.NOT_INITIALIZED
    var documentType: DocumentType = DocumentType.OMAN_ID
    var extraData: ExtraData? = null

    /** The verification server's address; set from the `api_base_url` setting when the SDK starts, unless already set. */
    var baseUrl: String? = null

    /**
     * Overwrites the feature flags, retry count and extra data in one call and marks the status
     * INITIALIZED; apiKey, documentType and baseUrl keep whatever they held.
     */
    fun initialize(nfc: Boolean, face: Boolean, liveness: Boolean, ocr: Boolean, mrz: Boolean, instructions: Boolean, skippable: Boolean, retries: Int, extra : ExtraData?) {
        nfcEnabled = nfc
        faceEnabled = face
        livenessEnabled = liveness
        ocrEnabled = ocr
        mrzEnabled = mrz
        showInstructions = instructions
        nfcSkippable = skippable
        retryCount = retries
        sdkStatus = SDKStatus.INITIALIZED
        extraData = extra
    }
}
