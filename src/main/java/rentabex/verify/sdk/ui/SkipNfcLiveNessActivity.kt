/*
 * Runs a waiting screen that shows a spinning loader while a scan session starts, using a Document
 * state object shared through Koin. onCreate copies an optional document string from the intent
 * into that state, subscribes to its LiveData, and calls startScan. startScan records the
 * connection flag and, when connected, asks for location permission through a handler that wraps a
 * ScanSession. LiveData changes hide the loader or show a retry button. Retries are capped per
 * activity instance, and results from launched activities either start a SessionBlock coroutine or
 * close the screen.
 */
package rentabex.verify.sdk.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import app.scan.observers.RotatedBitmapLoader
import app.scan.observers.ScanSession
import app.scan.observers.SessionBlock
import app.passport.LocationPermissionHandler
import app.passport.SessionData
import app.common.DisplayUtils
import app.common.NoInternetDialog
import app.common.PermissionHelper
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.Document
import app.databinding.ActivitySkipNfcBinding
import org.koin.core.component.inject
import rentabex.verify.sdkNew.R
import kotlin.math.min

class SkipNfcLiveNessActivity : BaseActivity() {

    private lateinit var binding: ActivitySkipNfcBinding
    private val screenScaler by lazy { DisplayUtils(this) }
    /**
     * One injected Document serves every part of this activity; onDestroy resets its state so the
     * next screen does not see stale values.
     */
    private val viewModelHolder: Document by inject()
    /**
     * Counts retry clicks on this instance only, so recreating the activity starts it again at
     * zero.
     */
    private var attemptCount = 0
    private val maxAttempts = 3

    /**
     * Registered as a property initializer so the launcher exists before the activity reaches
     * STARTED, as the Activity Result API requires; every result goes to handleActivityResult.
     */
    private val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleActivityResult(this, it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySkipNfcBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustLayout()

        // When the extra is missing, or holds null, the status text is left as it was.
        if (intent.hasExtra(getString(R.string.doc_key))) {
            val doc = intent.getStringExtra(getString(R.string.doc_key))
            doc?.let {
                viewModelHolder.state.setStatusText(it)
            }
        }
        observeViewModel()
        viewModelHolder.startScan(connected)

        // The empty callback consumes back presses, so the system back gesture does nothing on
        // this screen.
        onBackPressedDispatcher.addCallback(this) {}
    }

    override fun onAvailable() {
        super.onAvailable()
        // A null permission value counts as granted, so the scan restarts only after startScan has
        // explicitly stored false.
        val hasPermission = viewModelHolder.state.getHasPermission().value ?: true
        if (!hasPermission) {
            viewModelHolder.startScan(connected)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        NoInternetDialog.unregisterNetworkListener(this)
        viewModelHolder.state.resetState()
    }

    private fun adjustLayout() {
        // Called again by onRetry, which also restarts the rotation; fillAfter keeps the loader at
        // its final angle when the animation ends.
        DisplayUtils.applyTransparentStatusBar(this)

        val loaderLayoutParams = binding.imgLoader.layoutParams
        loaderLayoutParams.width = screenScaler.scaleToPx(24)
        loaderLayoutParams.height = screenScaler.dpToPixels(24)
        binding.imgLoader.layoutParams = loaderLayoutParams

        val textLayoutParams = binding.txtValidating.layoutParams as LinearLayout.LayoutParams
        textLayoutParams.setMargins(0, screenScaler.dimenToPx(32), 0, 0)
        binding.txtValidating.layoutParams = textLayoutParams

        val textSizePx = screenScaler.toPixels(20)
        binding.txtValidating.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())

        val rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate).apply {
            fillAfter = true
        }
        binding.imgLoader.startAnimation(rotationAnimation)
    }

    private fun observeViewModel() {
        val vm = viewModelHolder.state

        // The isScanning, isLoading, isPaused and result observers all hide the loader and text,
        // and none of them shows them again; only onRetry brings the loader back.
        vm.getIsScanning().observe(this) { isScanning ->
            if (isScanning == true) {
                binding.apply {
                    imgLoader.visibility = View.GONE
                    txtValidating.visibility = View.GONE
                }
            }
        }
        vm.getIsLoading().observe(this) { isLoading: Boolean? ->
            if (isLoading == false) {
                binding.apply {
                    imgLoader.visibility = View.GONE
                    txtValidating.visibility = View.GONE
                }
            }
        }

        vm.getIsPaused().observe(this) { isPaused ->
            if (isPaused == true) {
                binding.apply {
                    imgLoader.visibility = View.GONE
                    txtValidating.visibility = View.GONE
                }
            }
        }

        // Shows the retry button whenever the success flag is false.
        vm.getIsSuccess().observe(this) { isSuccess: Boolean? ->
            binding.retryButton.isVisible = !isSuccess!!
        }

        // A null error hides the button, and so does any message containing the character "0";
        // since this observer and the success observer both set the same button, the later
        // emission decides.
        vm.getErrorMessage().observe(this) { error ->
            binding.retryButton.isVisible = error != null && !error.contains("0")
        }

        vm.getResult().observe(this) { result ->
            if (!result.isNullOrEmpty()) {
                binding.apply {
                    imgLoader.visibility = View.GONE
                    txtValidating.visibility = View.GONE
                }
            }
        }

        vm.getDetailText().observe(this) { }

        // Reports connection changes from the state object, which startScan seeds with the current
        // connected value.
        vm.getIsConnected().observe(this) { isConnected ->
            notifyStateIfAlive(isConnected)
        }

        binding.retryButton.setOnClickListener {
            onRetry(this, it)
        }
    }

    /** Starts the submission once the network is there: the loader, then the location permission. */
    private fun Document.startScan(connected: Boolean) {
        // Both flags take the connection value, so starting offline stores hasPermission false,
        // which is exactly the case where onAvailable calls startScan again.
        state.isConnected.value = connected
        state.hasPermission.value = connected
        if (connected) {
            state.isLoading.value = true
            PermissionHelper.requestPermissions(
                this@SkipNfcLiveNessActivity,
                LocationPermissionHandler(this@SkipNfcLiveNessActivity, ScanSession(this@SkipNfcLiveNessActivity))
            )
        }
    }

    /**
     * Shrinks the bitmap to fit a 1024x1024 box and keeps the aspect ratio; for example, 2048x1536
     * gives ratios 0.5 and about 0.667, and the smaller one, 0.5, yields 1024x768, while images
     * within the box come back unchanged.
     */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val maxWidth = 1024
        val maxHeight = 1024

        if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
            val widthRatio = maxWidth.toFloat() / bitmap.width
            val heightRatio = maxHeight.toFloat() / bitmap.height
            val scaleRatio = min(widthRatio, heightRatio)

            val newWidth = (bitmap.width * scaleRatio).toInt()
            val newHeight = (bitmap.height * scaleRatio).toInt()

            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            // The source is recycled only when a new bitmap was created, so the caller must use
            // the returned bitmap from then on.
            if (bitmap != scaledBitmap) {
                bitmap.recycle()
            }
            return scaledBitmap
        }
        return bitmap
    }

    companion object {
        private var counter: Int = 0

        fun getViewModel(activity: SkipNfcLiveNessActivity): Document = activity.viewModelHolder

        fun SkipNfcLiveNessActivity.onRetry(activity: SkipNfcLiveNessActivity, view: View) {
            // Clicks one to three each start a new permission request; the fourth click shows a
            // toast and closes the activity.
            if (attemptCount < maxAttempts) {
                attemptCount++
                binding.retryButton.visibility = View.GONE
                binding.txtValidating.text = getString(R.string.validating)
                binding.imgLoader.visibility = View.VISIBLE
                adjustLayout()
                PermissionHelper.requestPermissions(
                    activity,
                    LocationPermissionHandler(
                        activity, ScanSession(activity)
                    )
                )
            } else {
                Toast.makeText(
                    activity,
                    "Please try it again later!",
                    Toast.LENGTH_SHORT
                ).show()
                activity.finish()
            }
        }

        fun SkipNfcLiveNessActivity.handleActivityResult(
            activity: SkipNfcLiveNessActivity,
            result: ActivityResult
        ) {
            // Only the presence of a session in SessionData decides the outcome; the result's code
            // and data are not read.
            val environment = SessionData.holder.getInstance()
            environment.session?.let {
                activity.lifecycleScope.launch(Dispatchers.IO, block = SessionBlock(activity))
            } ?: activity.finish()
        }

        private fun SkipNfcLiveNessActivity.notifyStateIfAlive(connected: Boolean) {
            if (!connected) {
                // The second argument tells the dialog helper whether the activity is still alive,
                // meaning neither finishing nor destroyed.
                NoInternetDialog.showDialogOnUiThread(
                    this,
                    !isFinishing && !isDestroyed
                )
            }
        }

        /**
         * Runs RotatedBitmapLoader as the block on the IO dispatcher and returns the bytes it
         * produces.
         */
        public suspend fun SkipNfcLiveNessActivity.bitmapToByteArray(): ByteArray =
            withContext(Dispatchers.IO, RotatedBitmapLoader())

    }
}
