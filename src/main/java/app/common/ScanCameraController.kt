/*
 * Drives a document-scanning camera screen with CameraX: it binds preview and capture, then adds
 * an analysis use case that turns each frame into an upright bitmap, crops a central band, checks
 * that band for glare and passes it to the view model for text recognition. The analyzer writes
 * the shared bitmap and crop fields, and cropDocument, saveCapturedImage and cropAndEncode read
 * them later. The analyzer and capture callbacks run on one background executor, so every UI-bound
 * value is set inside runOnUiThread. cameraProvider and cameraSelector must be set before
 * bindUseCases or bindAnalysis, and bindAnalysis reuses the imageCapture that bindUseCases builds.
 */
package app.common

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.CountDownTimer
import android.util.Size
import android.view.SurfaceHolder
import android.view.View
import android.widget.CompoundButton
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import app.databinding.ActivityCameraXLiveBinding
import app.passport.AppLogger
import app.passport.BuildConfig
import app.passport.SessionData
import app.model.ScanViewModel
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.utils.GlareDetector
import rentabex.verify.sdkNew.R
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

/**
 * Acts as the SurfaceHolder callback for the overlay and as the listener for the camera-switch
 * toggle; when analysisEnabled is false, the analyzer closes every frame without processing it.
 */
class ScanCameraController(
    val activity: CameraXLiveActivity,
    val binding: ActivityCameraXLiveBinding,
    textSizeConverter: DisplayUtils,
    storage: LocaleStore,
    val viewModel: ScanViewModel,
    val analysisEnabled: Boolean,
    val logger: AppLogger,
) : SurfaceHolder.Callback, CompoundButton.OnCheckedChangeListener {

    /**
     * Starts null; both binding methods dereference it with !!, so it must be set before either
     * runs.
     */
    var cameraSelector: CameraSelector? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Both binding methods return early while this is null, so nothing binds until a provider is
     * assigned.
     */
    var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null

    lateinit var surfaceHolder: SurfaceHolder
    /**
     * After a successful conversion, fullBitmap and convertedBitmap point to the same bitmap. The
     * analyzer thread writes these fields, and other methods read them later.
     */
    private var fullBitmap: Bitmap? = null
    private var convertedBitmap: Bitmap? = null
    private var cropBitmap: Bitmap? = null
    /**
     * Holds the frame that is being processed. With STRATEGY_KEEP_ONLY_LATEST, no new frame
     * reaches the analyzer until this one is closed.
     */
    var latestImage: ImageProxy? = null
    var captureTimer: CountDownTimer? = null
    private var preview: Preview? = null

    /**
     * A single thread, so analyzer frames and the takePicture callback run one after another and
     * never at the same time.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Passed to RetryCountdownTimer as its 15 second duration.
     */
    private val timeoutMillis: Long = 15000

    private var cropWidth = 0
    private var cropHeight = 0

    /**
     * Sets the vertical centre of both crop bands and is also given to the overlay drawer, so the
     * drawn guide and the crop use the same ratio.
     */
    private val aspectRatio = 1.8
    var lensFacing = CameraSelector.LENS_FACING_BACK

    private var cropLeft: Int = 0
    private var cropTop: Int = 0
    private var cropBottom: Int = 0
    private var squareSize: Int = 0

    /** ------------------ PUBLIC ENTRY ------------------ */
    fun setupClickListeners() {
        // Built before the click listener is attached, so the !! in the capture handler always
        // finds a timer.
        captureTimer = RetryCountdownTimer(this, timeoutMillis)

        binding.layoutHeader.backButton.setOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
        binding.captureButton.setOnClickListener {

            // Marks capture and processing as active and hides the retake, confirm, label and
            // preview controls before the timer starts.
            viewModel.cameraViewModel.isCapturing.value = true
            viewModel.cameraViewModel.isProcessing.value = true

            viewModel.cameraViewModel.showRetake.value = false
            viewModel.cameraViewModel.showConfirm.value = false
            viewModel.cameraViewModel.showLabel.value = false
            viewModel.cameraViewModel.showPreview.value = false

            captureTimer!!.start()

            // Closing the held frame lets the analyzer receive a fresh frame.
            latestImage?.close()
        }
    }

    fun bindUseCases() {

        val provider = cameraProvider ?: return
        // Removes every bound use case, analysis included, so bindAnalysis has to run again
        // afterwards to resume frame processing.
        provider.unbindAll()

        // If the permission is missing, the provider is left with nothing bound after unbindAll.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
             preview?.let {
                provider.unbind(it)
            }
            preview = Preview.Builder().build()
            // On API 30 and above the rotation comes from activity.display, and a null display
            // falls back to 0. Older versions read it from the default display.
            imageCapture = ImageCapture.Builder().setTargetRotation(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    activity.display?.rotation ?: 0
                else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation
            ).build()


            preview?.setSurfaceProvider(binding.previewView.surfaceProvider)

            provider.bindToLifecycle(
                /* lifecycleOwner = */ activity,
                /* cameraSelector = */ cameraSelector!!,
                /* ...useCases = */
                imageCapture,
                preview

            )

        }

    }

    /**
     * Sets isProcessing on the UI thread first, even when the method then returns because there is
     * no provider.
     */
    fun bindAnalysis() {
        activity.runOnUiThread { viewModel.cameraViewModel.isProcessing.value = true }

        val provider = cameraProvider ?: return
        imageAnalysis?.let {
            provider.unbind(it)
        }

        // KEEP_ONLY_LATEST drops incoming frames while one is still open, so the analyzer never
        // builds a queue.
        imageAnalysis = ImageAnalysis.Builder()
            .setDefaultResolution(Size(1280, 720))

            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis?.setAnalyzer(executor) { pImage ->
            if (analysisEnabled) {
                // A proxy that has no media image is closed and skipped.
                val mediaImage = pImage.image ?: run {
                    pImage.close(); return@setAnalyzer
                }
                val inputImage =
                    InputImage.fromMediaImage(mediaImage, pImage.imageInfo.rotationDegrees)

                try {
                    // If conversion throws, the bitmaps from the previous frame stay in place and
                    // are cropped again.
                    fullBitmap = ImageConvertUtils.getInstance()
                        .convertToUpRightBitmap(inputImage).also {
                            convertedBitmap = it
                        }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                cropCenterRegion()

                // Once analysisActive is no longer true, the analyzer is removed, and no more
                // frames arrive until bindAnalysis installs a new one.
                if (viewModel.cameraViewModel.analysisActive.value == true) {
                    processCapturedImage(pImage)

                } else {
                    assert(imageAnalysis != null)
                    imageAnalysis!!.clearAnalyzer()
                    pImage.close()
                }
            } else {
                pImage.close()
            }
        }

        // Binds capture and analysis together to the activity lifecycle, using the selector chosen
        // for preview.
        provider.bindToLifecycle(activity, cameraSelector!!, imageCapture, imageAnalysis)
    }

    fun cropCenterRegion() {
        // Width and height are taken from the bitmap's height and width respectively. Example for
        // a 720x1280 bitmap: width=1280, height=720, minVal=720, offset=43, squareSize=677.
        val width = fullBitmap!!.height
        val height = fullBitmap!!.width
        var minVal = Math.min(width, height)
        squareSize = minVal
        var widthOffset = (squareSize * .06).toInt()

        AppLogger.log("analyzeImage: $height   $minVal")
        squareSize -= widthOffset
        AppLogger.log("analyzeImage:after removing offset $height   $squareSize")

        // Continuing the example: cropLeft=43, sideMargin=115 (16% of 720), so cropLeft becomes
        // 158.
        cropLeft = height - squareSize
        cropWidth = squareSize - cropLeft

        // Horizontal margin trimmed from the crop area
        val sideMargin = (16 / 100.0 * height).toInt()
        cropLeft += sideMargin


        // squareSize/4 uses integer division (677/4=169). Centre 1280/1.8≈711.1 gives cropTop=542,
        // cropBottom=880, cropHeight=338 and cropWidth=677-115-158=404.
        cropTop = (width / aspectRatio - squareSize / 4).toInt()
        cropBottom = (width / aspectRatio + squareSize / 4).toInt()


        cropHeight = cropBottom - cropTop
        cropWidth = squareSize - sideMargin - cropLeft

        // When stepThreeState is true or null, the band shrinks by 5% of width at each edge. In
        // the example that is 64px, giving top 606, bottom 816, height 210.
        if (viewModel.guidance().stepThreeState().value != false) {
            cropTop += (5 / 100.0 * width).toInt()
            cropBottom -= (5 / 100.0 * width).toInt()
            cropHeight = cropBottom - cropTop
            cropBitmap =
                Bitmap.createBitmap(fullBitmap!!, cropLeft, cropTop, cropWidth, cropHeight)

        } else {
            cropBitmap =
                Bitmap.createBitmap(fullBitmap!!, cropLeft, cropTop, cropWidth, cropHeight)
        }


        val mbyteArrayOutputStream = ByteArrayOutputStream()
        cropBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, mbyteArrayOutputStream)

    }

    /**
     * Keeps the frame open in latestImage. On the no-glare path the frame is not closed here, so
     * later frames wait until it is closed somewhere else.
     */
    fun processCapturedImage(pImage: ImageProxy) {

        latestImage = pImage
        // Shows the cropped frame when the build type is debug
        if ("release".equals(BuildConfig.BUILD_TYPE, true)) {
            activity.runOnUiThread {
                AppLogger.log("run: ${cropBitmap!!.height} ${cropBitmap!!.width}")
                binding.debugFrameImage.visibility = View.VISIBLE
                binding.debugFrameImage.setImageBitmap(cropBitmap)
            }
        }
        // Works only while statusLayout is GONE. Otherwise it returns and the frame stays held in
        // latestImage.
        if (binding.statusLayout.visibility == View.GONE) {

            val lightMsg = activity.getString(R.string.image_light_normal)
            if (lightMsg.equals(activity.getString(R.string.image_light_normal), true)) {
                // With no glare, the warning is hidden and the crop goes on to recognition on this
                // executor thread. With glare, a warning is shown and the frame is closed on the
                // UI thread so that the next frame can arrive.
                if (!GlareDetector.isGlareDetected(cropBitmap!!)) {

                    activity.runOnUiThread {
                        viewModel.cameraViewModel.glareWarningVisible.value = false
                    }
                    cropDocument()

                } else {

                    activity.runOnUiThread {
                        viewModel.cameraViewModel.glareWarningVisible.value = true
                        viewModel.cameraViewModel.warningMessage.value =
                            activity.getString(R.string.glare)
                        activity.runOnUiThread {
                            pImage.close()
                        }


                    }
                }
            } else {
                activity.runOnUiThread {
                    viewModel.guidance().reset()
                    viewModel.guidance()
                        .showMessage(activity.getString(R.string.image_light) + lightMsg)
                    activity.runOnUiThread {
                        pImage.close()
                    }
                }
            }
        }
    }

    fun cropDocument() {
        try {

            // Applies to every document type except the e-passport string. The !! means a null
            // documentType throws, which the catch below absorbs.
            if (!viewModel.cameraViewModel.documentType.value!!
                    .equals(activity.getString(R.string.e_passport), true)
            ) {

                // For a 404x210 crop: when isIdCard is false, the top-left quarter (202x105) is
                // kept. When isIdCard is true or null, the bottom half (404x105 from y=105) is
                // kept.
                if (viewModel.cameraViewModel.isIdCard.value == false &&
                    viewModel.cameraViewModel.cropHalfRequired.value == true
                ) {
                    cropBitmap = Bitmap.createBitmap(
                        cropBitmap!!, 0, 0, cropBitmap!!.width / 2, cropBitmap!!.height / 2
                    )
                } else if (viewModel.cameraViewModel.cropHalfRequired.value == true) {
                    cropBitmap = Bitmap.createBitmap(
                        cropBitmap!!, 0,
                        cropBitmap!!.height / 2, cropBitmap!!.width, cropBitmap!!.height / 2
                    )

                }

            }

            // Shows the document crop when the build type is debug
            if ("release".equals(BuildConfig.BUILD_TYPE, true)) {
                activity.runOnUiThread {

                    binding.debugCropImage.visibility = View.VISIBLE
                    binding.debugCropImage.setImageBitmap(cropBitmap)

                }
            }



            // Hands the final crop to the view model, which handles what happens after
            // recognition.
            viewModel.recognizeText(cropBitmap)


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Encodes the current crop as PNG, which is lossless, so the quality value of 100 has no
     * effect. If cropBitmap is null, an empty array is stored as the full image.
     */
    fun saveCapturedImage() {
        val byteArrayOutputStream = ByteArrayOutputStream()
        cropBitmap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
        val sessionData = SessionData.holder.getInstance()
        sessionData.setFullImage(byteArray)

        // Resets the capture flags, shows confirm and label, hides the capture hint, and starts
        // the success animation with a listener that receives this controller.
        activity.runOnUiThread {


            viewModel.cameraViewModel.status.value = ""

            viewModel.cameraViewModel.isCapturing.value = false
            viewModel.cameraViewModel.isProcessing.value = false

            viewModel.cameraViewModel.showConfirm.value = true
            viewModel.cameraViewModel.showLabel.value = true
            viewModel.cameraViewModel.showCaptureHint.value = false
            binding.animationView.playAnimation()
            binding.animationView.addAnimatorListener(CaptureAnimationListener(this))
        }
    }

    /**
     * Uses the bitmap's real dimensions, with no side margin and no step-three narrowing. For
     * 720x1280: squareSize=677, cropLeft=43, cropWidth=634, cropTop=542, cropHeight=338. It
     * overwrites the same crop fields that cropCenterRegion sets.
     */
    fun cropAndEncode(): ByteArrayOutputStream {
        val height = convertedBitmap!!.height
        val width = convertedBitmap!!.width
        var minVal = Math.min(height, width)
        squareSize = (minVal)
        var widthOffset = (squareSize * .06).toInt()

        AppLogger.log("analyzeImage: $width   $minVal")
        squareSize -= widthOffset
        AppLogger.log("analyzeImage:after removing offset $width   $squareSize")

        cropLeft = width - squareSize
        cropWidth = squareSize - cropLeft
        cropTop = (height / aspectRatio - squareSize / 4).toInt()
        cropBottom = (height / aspectRatio + squareSize / 4).toInt()

        cropHeight = cropBottom - cropTop

        cropBitmap =
            Bitmap.createBitmap(convertedBitmap!!, cropLeft, cropTop, cropWidth, cropHeight)
        val mbyteArrayOutputStream = ByteArrayOutputStream()
        cropBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, mbyteArrayOutputStream)


        return mbyteArrayOutputStream
    }

    /**
     * Stores the bytes as the session's full image, and CaptureResultListener receives the same
     * array when the animation is observed.
     */
    fun storeResult(enc: ByteArrayOutputStream) {
        val bytes = enc.toByteArray()
        SessionData.holder.getInstance().setFullImage(bytes)

        activity.runOnUiThread {

            viewModel.cameraViewModel.status.value = ""

            viewModel.cameraViewModel.isCapturing.value = false
            viewModel.cameraViewModel.isProcessing.value = false

            viewModel.cameraViewModel.showConfirm.value = true
            viewModel.cameraViewModel.showLabel.value = true

            binding.animationView.playAnimation()
            binding.animationView.addAnimatorListener(CaptureResultListener(this, bytes))
        }
        // Posted after the block above, so the main thread shows all four steps after the
        // animation has started.
        activity.runOnUiThread {
            viewModel.cameraViewModel.showStepOne.value = true
            viewModel.cameraViewModel.showStepTwo.value = true
            viewModel.cameraViewModel.showStepThree.value = true
            viewModel.cameraViewModel.showStepFour.value = true
        }
    }

    /**
     * Unlike storeResult, this saves to the crop slot and marks guidance step three as done and
     * complete, leaving steps one and two unset.
     */
    fun storeCropResult(enc: ByteArrayOutputStream) {
        activity.runOnUiThread {
            viewModel.cameraViewModel.status.value = ""
        }
        val bytes = enc.toByteArray()
        SessionData.holder.getInstance().setCropImage(bytes)

        activity.runOnUiThread {
            viewModel.guidance().setStepOne(false)
            viewModel.guidance().setStepTwo(false)
            viewModel.guidance().setStepThree(true)
            viewModel.guidance().markDone()
            viewModel.guidance().setComplete(true)
            binding.animationView.playAnimation()
            AppLogger.log("onAnimationEnd: end time ${ScanViewModel.currentTimestamp()}")
            binding.animationView.addAnimatorListener(CaptureAnimationListener(this))

        }
    }

    /**
     * Puts the screen into its post-capture review state with retake and confirm visible. It is
     * reachable from outside only through the companion helper.
     */
    private fun resetState() {
        viewModel.cameraViewModel.isCapturing.value = false
        viewModel.cameraViewModel.isProcessing.value = false
        viewModel.cameraViewModel.showRetake.value = true
        viewModel.cameraViewModel.showConfirm.value = true
        viewModel.cameraViewModel.showLabel.value = false
    }

    /** Takes the picture of the document once its MRZ is read. */
    fun takePicture() {
        // The callback runs on the shared single-thread executor, so it waits behind any frame
        // being analysed. Nothing happens if imageCapture has not been built.
        imageCapture?.takePicture(executor, ImageCaptureCallback(this))
    }

    /**
     * Exposes the private resetState to other classes, such as the capture callbacks, that hold a
     * controller reference.
     */
    companion object {
        fun resetState(owner: ScanCameraController) = owner.resetState()
    }

    /** ------------------ Overlay Drawing ------------------ */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Redraws the guide overlay each time a surface is created, using the same aspect ratio as
        // the crop.
        FaceOverlayDrawer(activity, holder, binding, aspectRatio)
            .drawOverlay(ContextCompat.getColor(activity, R.color.overlay_color))
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    /**
     * Called when the camera toggle changes. The isChecked value is ignored, and every call flips
     * the current lens.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (cameraProvider == null) return

            // Back becomes front and front becomes back; any other value selects front.
            val requestedLensFacing = when (lensFacing) {
                CameraSelector.LENS_FACING_BACK -> CameraSelector.LENS_FACING_FRONT
                CameraSelector.LENS_FACING_FRONT -> CameraSelector.LENS_FACING_BACK
                else -> CameraSelector.LENS_FACING_FRONT
            }

            val newCameraSelector = CameraSelector.Builder().requireLensFacing(
                requestedLensFacing
            ).build()

            try {
                // lensFacing and cameraSelector change only when the requested camera exists. If
                // it is missing or the lookup throws, the current binding stays in place.
                val hasCamera = cameraProvider!!.hasCamera(newCameraSelector)
                if (hasCamera) {
                    lensFacing = requestedLensFacing
                    cameraSelector = newCameraSelector
                    // Rebinds preview and capture only; since bindUseCases unbinds everything,
                    // analysis stops until bindAnalysis is called again.
                    bindUseCases()
                }
            } catch (e: CameraInfoUnavailableException) {
                e.printStackTrace()

            }
        }
    }

}
