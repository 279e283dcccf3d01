package app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

/** End of the capture animation of a card's front: the captured front shows and the back side is scanned next. */
class CaptureResultListener(
    private val host: ScanCameraController,
    private val bytes: ByteArray
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animation.removeListener(this)
        val front = BitmapDrawable(host.activity.resources, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        host.binding.imgBackcrdScan.setImageDrawable(front)
        AnimationEndCallback(host).onAnimationEnd(front)
    }
}
