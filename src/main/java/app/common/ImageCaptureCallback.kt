/*
 * Handles a successful capture and sends the image down one of three storage paths on the
 * controller. E-passports save the raw image. Any other document is cropped and encoded first, and
 * is stored as an intermediate result only for the front of a two-sided document.
 */
package app.common

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import rentabex.verify.sdkNew.R

class ImageCaptureCallback(
        private val host: ScanCameraController) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        host.binding.scanAnimation.setMaxFrame(80)
        super.onCaptureSuccess(image)
        // The !! throws if documentType has no value yet, so the type must be set before a capture
        // completes.
        if (host.viewModel.documentData.documentType.value!!.equals(host.activity.getString(R.string.e_passport), ignoreCase = true)) {
            host.saveCapturedImage()
        } else {
            val outStream = host.cropAndEncode()

            // Only the front (isBackSide false) of a document with a back side goes to
            // storeResult. One-sided documents and back sides go to storeCropResult.
            if (host.viewModel.documentData.hasBackSide.value == true && host.viewModel.documentData.isBackSide.value == false) {
                host.storeResult(outStream)
            } else {
                host.storeCropResult(outStream)
            }
        }
    }

}
