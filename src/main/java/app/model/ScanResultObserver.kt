package app.model

import app.passport.SessionData
import rentabex.verify.sdk.model.ScanDocumentResult

class ScanResultObserver(val document: Document) : (ScanDocumentResult) -> Unit {

    override fun invoke(it: ScanDocumentResult) {

        if (it is ScanDocumentResult.FileKeyResult) {
            SessionData.instance.saveArtifact(it.fileKey, it.artifactType)
        }
        if (it is  ScanDocumentResult.Error) {
            document.nfcDataBuilder.host.errorOccurred.value = true

        }

    }


}
