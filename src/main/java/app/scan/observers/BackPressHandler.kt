package app.scan.observers

import androidx.activity.OnBackPressedCallback
import rentabex.verify.sdk.ui.CameraXLiveActivity

/** Back press on the scan screen: asks before leaving. */
class BackPressHandler(val activity: CameraXLiveActivity) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        activity.showBackDialog()
    }
}
