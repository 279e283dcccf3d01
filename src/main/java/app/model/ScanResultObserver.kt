/*
 * Reacts to scan results in two ways. A file-key result is saved into the session's artifacts
 * under its artifact type, and an error result sets the document's NFC error flag.
 */
package app.model

import app.passport.SessionData
import rentabex.verify.sdk.model.ScanDocumentResult

class ScanResultObserver(val document: Document) : (ScanDocumentResult) -> Unit {

    override fun invoke(result: ScanDocumentResult) {

        if (result is ScanDocumentResult.FileKeyResult) {
            SessionData.instance.saveArtifact(result.fileKey, result.artifactType)
        }
        if (result is ScanDocumentResult.Error) {
            document.nfcDataBuilder.state.errorOccurred.value = true

        }

    }


}
