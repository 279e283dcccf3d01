package app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** End of the capture animation of the last side: the scan is handed over. */
class CropAnimationListener(private val host: ScanCameraController) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animation.removeListener(this)
        host.viewModel.scanDocument()
    }
}
