package app.scan.observers

import android.view.View
import app.common.FaceOverlayDrawer
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdkNew.R

// LiveData handlers of the scan screen: each turns one value of the camera state into the views.

private fun View.shownWhen(value: Any?) {
    // Anything but true, null included, hides the view and frees its layout space.
    visibility = if (value == true) View.VISIBLE else View.GONE
}

/** Network state (leaves the camera with the no-internet dialog when lost) or the status text. */
class ScanStatusHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Any other type, null included, changes nothing.
        when (value) {
            is Boolean -> CameraXLiveActivity.updateCameraGuard(activity, value)
            is String -> activity.binding.statusTxt.text = value
        }
    }
}

/** The status label: while it shows, frames are not analysed. */
class ScanLabelHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) = activity.binding.statusLayout.shownWhen(value)
}

/** Processing: the scanning loader. */
class ScanProgressHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) = activity.binding.lottieAnimationView.shownWhen(value)
}

/** Half-card crop (back side of a card): the back-side card picture. */
class ScanCropHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) = activity.binding.imgBackcrdScan.shownWhen(value)
}

/** Frame border: redraws the overlay, with the accent colour once a document is detected. */
class ScanBorderHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val holder = activity.binding.overlay.holder
        // Skipped while the surface is not created or is already destroyed; the next value draws
        // again.
        if (holder.surface?.isValid != true) return
        val color = if (value == true) R.color.button_color else R.color.overlay_color
        FaceOverlayDrawer(activity, holder, activity.binding, 1.8).drawOverlay(activity.getColor(color))
    }
}

/** Loading (OCR running): the scan animation plays. */
class LoaderAnimationUpdater(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Anything but true pauses the animation, which keeps its current frame.
        if (value == true) activity.binding.scanAnimation.playAnimation()
        else activity.binding.scanAnimation.pauseAnimation()
    }
}

/** Turn the card over: the flip text and overlay show while the flip animation runs. */
class ScanOrientationHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        activity.binding.txtTurnDoc.shownWhen(value)
        activity.binding.animationOverlay.shownWhen(value)
    }
}

/** Camera preview visibility. */
class ScanPreviewHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // INVISIBLE keeps the preview's layout space, and null counts as shown.
        activity.binding.previewView.visibility = if (value == false) View.INVISIBLE else View.VISIBLE
    }
}

/** Glare warning with its message. */
class ScanErrorHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        activity.binding.txtGlare.shownWhen(value)
        // the message is set right after the flag
        activity.binding.txtGlare.post {
            activity.binding.txtGlare.text = activity.cameraOverlayManager.viewModel.cameraViewModel.warningMessage.value
        }
    }
}

/** Scan failed: the failure panel and its rescan button, which starts the scan again. */
class ScanRetryHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val binding = activity.binding
        for (view in listOf(binding.imgScanFail, binding.txtScanFail, binding.lytError1,
            binding.lytError2, binding.lytError3, binding.btnRescanningDocuments)) {
            view.shownWhen(value)
        }
        // Plays only when the panel is shown.
        if (value == true) binding.imgScanFail.playAnimation()
        // Set on every value, replacing the previous listener, so there is only ever one.
        binding.btnRescanningDocuments.setOnClickListener {
            val camera = activity.cameraOverlayManager.viewModel.cameraViewModel
            // Retake and label are hidden first, because frames are not analysed while the label
            // shows.
            camera.showRetake.value = false
            camera.showLabel.value = false
            camera.analysisActive.value = true
            activity.cameraOverlayManager.bindAnalysis()
        }
    }
}

/** The MRZ was read: the document is captured. */
class ScanResultHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Only true captures; false and the null set by release do nothing.
        if (value == true) activity.cameraOverlayManager.takePicture()
    }
}

/** Capturing: the capture button is disabled meanwhile. */
class ScanCaptureHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Null counts as not capturing, so the button stays enabled.
        activity.binding.captureButton.isEnabled = value != true
    }
}

/** Capture flash: the white overlay. */
class ScanFlashHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) = activity.binding.animationOverlay.shownWhen(value)
}

/** Capture done, confirm: the capture button shows again. */
class CaptureResultHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) = activity.binding.captureButton.shownWhen(value)
}

/** Capture hint: the instruction card. */
class CaptureAnimationHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) = activity.binding.lytScanInstruction.shownWhen(value)
}

/** Scan timer started: the glare warning and failure panel are cleared for the new side. */
class ScanTimerHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (value == true) {
            activity.binding.txtGlare.visibility = View.GONE
            ScanRetryHandler(activity)(false) // the failure panel, rescan button included, goes
        }
    }
}

/** All sides scanned: the steps are complete and the completed animation plays. */
class ScanCompleteHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val binding = activity.binding
        binding.imgScanComplete.shownWhen(value)
        binding.txtScanCompleted.shownWhen(value)
        if (value == true) {
            binding.layoutStepMain.step1Icon.setImageResource(R.drawable.complete_step1)
            binding.layoutStepMain.step2Icon.setImageResource(R.drawable.complete_step1)
            binding.layoutStepMain.step3Icon.setImageResource(R.drawable.scan_complete_step3)
            binding.imgScanComplete.playAnimation()
        }
    }
}

/** The scan is handed over: the screen closes. */
class ScanDismissHandler(val activity: CameraXLiveActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Only true closes the screen; the start value false does nothing.
        if (value == true) activity.finish()
    }
}
