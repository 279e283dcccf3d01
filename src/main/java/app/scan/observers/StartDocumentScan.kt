/*
 * Starts CameraXLiveActivity with the document's label as an extra keyed by the doc_key string
 * resource.
 */
package app.scan.observers

import android.content.Context
import android.content.Intent
import app.passport.SdkConfig
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdkNew.R

/** Opens the document scan screen for the configured document type. */
fun startDocumentScan(context: Context) {
    // A passport is labelled from the e_passport string resource, which can be localized; every
    // other type uses its fixed displayName, for example "Oman ID".
    val document = if (SdkConfig.documentType == DocumentType.PASSPORT) {
        context.getString(R.string.e_passport)
    } else {
        SdkConfig.documentType.displayName
    }
    context.startActivity(
        Intent(context, CameraXLiveActivity::class.java)
            .putExtra(context.getString(R.string.doc_key), document)
    )
}
