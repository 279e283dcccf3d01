package app.model

/** State of a document scan request as the screen's view model follows it. */
sealed interface ResultState<out T>

object Loading : ResultState<Nothing>

class SuccessDocumentScan(val scanDocument: DocumentScan) : ResultState<DocumentScan>

class Error(val exception: Exception?) : ResultState<Nothing>

/** A scanned document's verification case and the images kept for it. */
class DocumentScan(
    val verificationCaseId: String?,
    val shouldSelfUpload: Boolean,
    val idVerificationImage: String?,
    val passportVerificationImage: String?
)
