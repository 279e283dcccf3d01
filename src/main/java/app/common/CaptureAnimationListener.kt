package app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** End of the capture animation of a passport or of a card's last side: the scan is handed over. */
class CaptureAnimationListener(private val host: ScanCameraController) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Removed first so that an animator that is reused does not hand the scan over a second
        // time.
        animation.removeListener(this)
        host.viewModel.scanDocument()
    }
}
