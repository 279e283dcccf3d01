/*
 * Handles the scan callback that finishes document capture. It clears the shared image store and
 * uploads a face bitmap when one is given, then moves to the next screen. With NFC enabled that is
 * the NFC reading screen; otherwise it records the skip and opens the liveness screen used after a
 * skipped NFC read. Both paths pass the selected document under the doc_key extra and finish the
 * current activity.
 */
package app.model

import android.content.Intent
import android.graphics.Bitmap
import app.common.ImageStore
import app.passport.ArtifactType
import app.passport.SdkConfig
import app.passport.SessionData
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R

class NfcNavigator(val scanViewModel: ScanViewModel) : ScanCallback {

    override fun onResult(bitmap: Bitmap?) {
        ImageStore.shared.reset()
        // A null bitmap skips the face upload but navigation still happens.
        if (bitmap != null) {
            scanViewModel.uploadImage(bitmap = bitmap, artifactType = ArtifactType.FACE_IMAGE)
        }

        if (SdkConfig.nfcEnabled) {
            val doc: String? = scanViewModel.cameraViewModel.selectedDocument.value
            Intent(
                scanViewModel.app,
                NfcActivity::class.java
            ).apply {
                putExtra(scanViewModel.app.resources.getString(R.string.doc_key), doc)
                // Required because the activity is started from the Application context, not from
                // an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                scanViewModel.app.startActivity(this)
                (scanViewModel.app as MyApp).currentActivity?.finish()
            }
        } else {
            // Only the skip path raises nfcSkipped and copies the selected document into the
            // session.
            scanViewModel.cameraViewModel.nfcSkipped.value = true
            val doc: String? = scanViewModel.cameraViewModel.selectedDocument.value
            SessionData.holder.getInstance().selectedDocument = doc
            Intent(
                scanViewModel.app,
                SkipNfcLiveNessActivity::class.java
            ).apply {
                putExtra(scanViewModel.app.resources.getString(R.string.doc_key), doc)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                scanViewModel.app.startActivity(this)
                (scanViewModel.app as MyApp).currentActivity?.finish()
            }
        }
    }
}
