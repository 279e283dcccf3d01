/*
 * Keeps one process-wide no-internet bottom dialog and one network registration shared by all
 * screens. registerNetworkListener requests a callback for internet over Wi-Fi or cellular on the
 * first registration and reports the current connectivity. onNetworkLost shows the dialog on the
 * listener's screen, and onNetworkAvailable dismisses it and notifies the listener.
 * unregisterNetworkListener releases the registration and clears the state when the last one goes.
 */
package app.common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import app.databinding.NoInternetDialogBinding
import app.passport.NetworkListener
import rentabex.verify.sdkNew.R

internal object NoInternetDialog {
    private var dialog: Dialog? = null
    /**
     * Gates the retry button: onNetworkLost sets it false and onNetworkAvailable sets it true, so
     * retry cannot close the dialog while offline.
     */
    private var dismissable = false
    private var dimensions: DisplayUtils? = null

    /**
     * Counts live registrations; the system callback is requested when the count leaves 0 and
     * released when it returns to 0.
     */
    private var registerCount = 0
    private var connectivityManager: ConnectivityManager? = null
    private var listener: NetworkListener? = null

    private val networkCallback = NetworkCallback(this)

    internal fun buildAndShowDialog(isActivityAlive: Boolean, activity: FragmentActivity) {
        if (!isActivityAlive) return

        dimensions = DisplayUtils(activity)
        val newDialog = Dialog(activity)

        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = NoInternetDialogBinding.inflate(newDialog.layoutInflater)

        newDialog.setContentView(binding.root)
        binding.imgScanFailure.setAnimation(R.raw.failure)
        binding.btnRetry.visibility = View.VISIBLE

        // Apply dimension adjustments
        dimensions?.let { dim ->
            binding.root.setPadding(
                dim.dimenToPx(16),
                dim.dimenToPx(16),
                dim.dimenToPx(16),
                dim.dimenToPx(16)
            )

            val lottieParams = binding.imgScanFailure.layoutParams
            lottieParams.width = dim.scaleToPx(56)
            lottieParams.height = dim.dpToPixels(56)
            binding.imgScanFailure.layoutParams = lottieParams

            // Adjust Lottie View margin
            val lottieMargin = binding.imgScanFailure.layoutParams as LinearLayout.LayoutParams
            lottieMargin.setMargins(0, dim.dimenToPx(8), 0, 0)

            // Adjust text size
            binding.txtScanCompleted.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                dim.toPixels(18).toFloat()
            )
            val infoTextMargin = binding.txtScanCompleted.layoutParams as LinearLayout.LayoutParams
            infoTextMargin.setMargins(
                0,
                dim.dimenToPx(24),
                0,
                dim.dimenToPx(24)
            )

            // Adjust Retry Button properties
            binding.txtBtnRetry.setPadding(
                0,
                dim.dimenToPx(12),
                0,
                dim.dimenToPx(12)
            )
            binding.txtBtnRetry.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                dim.toPixels(16).toFloat()
            )

            // Apply corner radius to button
            binding.btnRetry.radius = dim.dpToPx(8).toFloat()
        }

        // Set button click listener
        binding.btnRetry.setOnClickListener {
            if (dismissable) {
                newDialog.dismiss()
            }
        }

        // Show dialog
        newDialog.show()
        // Because the dialog is not cancelable, back presses and outside touches leave it open, so
        // only the retry path or code can close it.
        newDialog.setCancelable(false)

        // Ensure the dialog stays at the bottom
        newDialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT)) // Ensure no overlay
            attributes.windowAnimations =
                R.style.DialogAnimation // Apply a custom animation
            setGravity(Gravity.BOTTOM) // Keep at bottom
        }

        // Only the latest dialog is kept, and the dismiss calls below act on this reference.
        dialog = newDialog
    }

    /**
     * The caller computes the alive flag before posting, and the dialog is built on the UI thread.
     */
    internal fun showDialogOnUiThread(activity: FragmentActivity, isActivityAlive: Boolean) {
        activity.runOnUiThread {
            buildAndShowDialog(isActivityAlive, activity)
        }
    }

     internal fun registerNetworkListener(
        activity: Activity,
        onInternetAvailabilityListener: NetworkListener
    ): Boolean {
        Log.d("ErrorUtility", "registerConnectivityManager: ${activity.localClassName}")
        // Each call replaces the listener, so the most recent screen to register receives the
        // callbacks.
        listener = onInternetAvailabilityListener

        if (registerCount == 0) {
            connectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) // Mobile data
                .build()

            // One shared callback object serves every registration, which is why it is requested
            // only once.
            connectivityManager?.requestNetwork(request, networkCallback)
        }

        registerCount++
        val info = connectivityManager?.activeNetworkInfo
        // Reports the state at registration time; no active network gives false.
        return info != null && info.isConnectedOrConnecting && info.isAvailable
    }

    /** The network is gone: the listening screen shows the dialog, which may not be dismissed. */
    internal fun onNetworkLost() {
        dismissable = false
        // The listener must itself be a FragmentActivity; any other listener gets no dialog.
        val activity = listener as? FragmentActivity ?: return
        showDialogOnUiThread(activity, !activity.isFinishing && !activity.isDestroyed)
    }

    /** The network is back: the dialog goes and the listening screen is told. */
    internal fun onNetworkAvailable() {
        dismissable = true
        val activity = listener as? Activity ?: return
        // The dismissal and the listener call run on the UI thread, after dismissable is already
        // true.
        activity.runOnUiThread {
            dialog?.dismiss()
            dialog = null
            listener?.onAvailable()
        }
    }

     internal fun unregisterNetworkListener(activity: Activity) {
        // Only the call that brings the count back to 0 unregisters and clears the listener,
        // dialog and display helper; earlier calls only decrement.
        registerCount--
        if (registerCount == 0) {
            Log.d("ErrorUtility", "unregisterConnectivityManager: ${activity.localClassName}")
            // The manager is fetched from this activity rather than from the stored field, and
            // unregistering uses the same callback object that was requested.
            val cm =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(networkCallback)
            listener = null
            dialog?.dismiss()
            dialog = null
            dimensions = null
        }
    }
}
