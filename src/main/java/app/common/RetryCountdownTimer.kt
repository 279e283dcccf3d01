/*
 * A countdown that ticks once per second and does nothing on each tick. When it finishes, it
 * either restarts the owner's capture timer or resets scanner state, depending on the analysis
 * flag, loading state and captured session fields.
 */
package app.common

import android.os.CountDownTimer
import app.passport.SessionData

class RetryCountdownTimer(
    val owner: ScanCameraController,
    durationMillis: Long
) : CountDownTimer(durationMillis, 1000L) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // While analysis is off, this timer only restarts the capture timer, which must already be
        // set.
        if (!owner.analysisEnabled) {
            owner.captureTimer!!.start()
            return
        }

        val isProcessing = owner.viewModel.state.loading.value == true
        val hasCapturedData = SessionData.getInstance().fullName != null ||
                              SessionData.getInstance().birthDate != null ||
                              SessionData.getInstance().expiryDate != null

        // Both the loading case and the no-data case reset the owner; only captured data with no
        // loading in progress restarts capture.
        if (isProcessing) {
            ScanCameraController.resetState(owner)
        } else if (hasCapturedData) {
            owner.captureTimer!!.start()
        } else {
            ScanCameraController.resetState(owner)
        }
    }
}
