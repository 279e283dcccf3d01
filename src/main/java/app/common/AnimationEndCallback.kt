/*
 * When the flip animation ends, hides the overlay and switches the shared scan state to the back
 * side. It sets the back-side instruction text, enables scanning, clears the capture flag and
 * restarts the timer.
 */
package app.common

import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import rentabex.verify.sdkNew.R

class AnimationEndCallback(
        private val host: ScanCameraController) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable) {
        host.logger.log("animation end")

        host.binding.animationOverlay.visibility = View.GONE
        host.viewModel.scanState().setInstructionText(host.activity.getString(R.string.scan_id_top_back_text))
        host.viewModel.scanState().setScanEnabled(true)
        host.viewModel.scanState().setBackSideScan(true)
        host.viewModel.scanState().setFlipAnimation(false)
        host.viewModel.scanState().setCaptureInProgress(false)
        host.viewModel.scanState().startTimer()
        host.logger.log("onAnimationEnd: start time " + host.viewModel.startTime())
        // Closes the frame still held from before the flip, if there is one.
        host.latestImage?.close()
    }

}
