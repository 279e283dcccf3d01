package app.passport

import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus

object SdkConfig {
    var apiKey: String? = null
    var nfcEnabled: Boolean = false
    var faceEnabled: Boolean = false
    var livenessEnabled: Boolean = false
    var barcodeEnabled: Boolean = false
    var ocrEnabled: Boolean = false
    var debugMode: Boolean = false
    var verboseLogging: Boolean? = false
    var retryCount: Int? = null
    var sdkStatus: SDKStatus = SDKStatus.NOT_INITIALIZED
    var documentType: DocumentType = DocumentType.OMAN_ID
    var extraData: ExtraData? = null

    /** The verification server's address; set from the `api_base_url` setting when the SDK starts, unless already set. */
    var baseUrl: String? = null

    fun initialize(nfc: Boolean, face: Boolean, liveness: Boolean, barcode: Boolean, ocr: Boolean, debug: Boolean, verbose: Boolean, retries: Int, extra : ExtraData?) {
        nfcEnabled = nfc
        faceEnabled = face
        livenessEnabled = liveness
        barcodeEnabled = barcode
        ocrEnabled = ocr
        debugMode = debug
        verboseLogging = verbose
        retryCount = retries
        sdkStatus = SDKStatus.INITIALIZED
        extraData = extra
    }
}
