package rentabex.verify.sdk.model

/** Results the SDK hands back to the host app and to its own observers. */
sealed class ScanDocumentResult {
    /** Outcome of a submitted verification. */
    data class ScanDocumentResponse(
        val success: Boolean,
        val message: String?,
        val verificationId: String
    ) : ScanDocumentResult()

    /** The server's stored data of a verification, fetched by its id. */
    data class GetScanResultResponse(
        val success: Boolean,
        val message: String?,
        val data: ScanData?
    ) : ScanDocumentResult()

    /** An uploaded artifact and the file key the server gave it. */
    data class FileKeyResult(
        val artifactType: String,
        val fileKey: String
    ) : ScanDocumentResult()

    data class Error(val message: String?) : ScanDocumentResult()
}
