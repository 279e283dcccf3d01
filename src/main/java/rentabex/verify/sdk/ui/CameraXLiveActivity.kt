/*
 * Runs the live document-scan screen. onCreate inflates the layout, resizes and spaces most views
 * through scaleHelper, then builds a ScanCameraController that owns the transparent overlay
 * surface, the camera selector and the camera use cases. Scan state lives in
 * viewModel.cameraViewModel. Each of its eighteen LiveData streams is observed through an
 * ObserverAdapter wrapping a handler that receives this activity, so later UI changes flow from
 * the view model back into the views. onItemSelected binds use cases only while camera permission
 * is held. showBackDialog builds the exit confirmation, and onDestroy releases the camera view
 * model before shutting down the controller's executor.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.camera.core.CameraSelector
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import org.koin.androidx.viewmodel.ext.android.getViewModel
import com.airbnb.lottie.LottieDrawable
import app.common.DisplayUtils
import app.common.NoInternetDialog
import app.common.PermissionHelper
import app.common.ScanCameraController
import app.common.CameraPermissionHandler
import app.common.ScanPreDrawListener
import app.common.ViewBindingHolder
import app.databinding.ActivityCameraXLiveBinding
import app.databinding.DialogBackBinding
import app.model.ScanViewModel
import app.scan.observers.BackPressHandler
import app.scan.observers.CaptureAnimationHandler
import app.scan.observers.CaptureResultHandler
import app.scan.observers.LoaderAnimationUpdater
import app.scan.observers.ObserverAdapter
import app.scan.observers.ScanBorderHandler
import app.scan.observers.ScanCaptureHandler
import app.scan.observers.ScanCompleteHandler
import app.scan.observers.ScanCropHandler
import app.scan.observers.ScanDismissHandler
import app.scan.observers.ScanErrorHandler
import app.scan.observers.ScanFlashHandler
import app.scan.observers.ScanLabelHandler
import app.scan.observers.ScanOrientationHandler
import app.scan.observers.ScanPreviewHandler
import app.scan.observers.ScanProgressHandler
import app.scan.observers.ScanResultHandler
import app.scan.observers.ScanRetryHandler
import app.scan.observers.ScanStatusHandler
import app.scan.observers.ScanTimerHandler
import app.passport.SessionData
import rentabex.verify.sdkNew.R

/**
 * Implementing AdapterView.OnItemSelectedListener lets a selection in an adapter view trigger a
 * camera rebind through onItemSelected; onNothingSelected does nothing.
 */
class CameraXLiveActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Created on first access under a lock. Every size, margin, padding and text size below goes
     * through one of its conversion methods before it reaches a view.
     */
    private val scaleHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DisplayUtils(this)
    }
    /**
     * Resolved through Koin on first access. handleDocumentExtra reaches it before any observer is
     * attached, so the selected document is already set on the same instance whose cameraViewModel
     * streams are observed later.
     */
    private val viewModel: ScanViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getViewModel<ScanViewModel>()
    }
    /**
     * Assigned at the top of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityCameraXLiveBinding
    /**
     * Assigned midway through onCreate. onItemSelected and onDestroy dereference it, so both rely
     * on onCreate having reached that assignment.
     */
    lateinit var cameraOverlayManager: ScanCameraController


    companion object {
        @JvmField
        var instanceCount = 0

        /**
         * Acts only when connected is false; a true value does nothing, so this never hides a
         * dialog. isAlive is false once the activity is finishing or destroyed, and that flag is
         * passed to showDialogOnUiThread with the activity.
         */
        @JvmStatic
        fun updateCameraGuard(activity: CameraXLiveActivity, connected: Boolean) {
            if (!connected) {
                val isAlive = !activity.isFinishing && !activity.isDestroyed
                NoInternetDialog.showDialogOnUiThread(activity, isAlive)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be inflated and set as content first, because every later step reads
        // views from it.
        binding = ActivityCameraXLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logger.log("View setting..")
        // Runs before the controller and observers exist, so the chosen document is in the view
        // model before any stream is observed.
        handleDocumentExtra()

        // On API 30 and above the window draws behind the system bars and hides the status bar,
        // which reappears briefly on a swipe. Older versions only lay content out behind the bars,
        // and the status bar stays visible there, made see-through by the transparent color set
        // next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.statusBarColor = Color.TRANSPARENT

        // Bundles the activity, binding and scaleHelper for the ScanPreDrawListener registered
        // further down.
        val holder = ViewBindingHolder(this, binding, scaleHelper)



        // Widths go through scaleToPx and heights through dpToPixels. The same split recurs for
        // the step icons, the bottom image and the error icons.
        val backBtnLayoutParams = binding.layoutHeader.backButton.layoutParams
        backBtnLayoutParams.width = scaleHelper.scaleToPx(24)
        backBtnLayoutParams.height = scaleHelper.dpToPixels(24)
        binding.layoutHeader.backButton.layoutParams = backBtnLayoutParams

        // Params are fetched, edited and assigned back; the assignment is what makes the view
        // request a new layout pass.
        val stepContainerSize = binding.layoutStepMain.stepContainer.layoutParams
        stepContainerSize.width = ViewGroup.LayoutParams.MATCH_PARENT
        stepContainerSize.height = scaleHelper.dpToPixels(26)
        binding.layoutStepMain.stepContainer.layoutParams = stepContainerSize

        binding.layoutHeader.titleText.text = getString(R.string.header_doc_scan)
        binding.layoutHeader.titleText.setTextColor(Color.WHITE)
        // COMPLEX_UNIT_PX applies the toPixels result as raw pixels, so the system font scale does
        // not enlarge it further.
        binding.layoutHeader.titleText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(17).toFloat()
        )
        binding.txtGlare.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )

        val headerPadding = scaleHelper.dimenToPx(16)
        binding.layoutParentHeader.setPadding(
            headerPadding,
            headerPadding,
            headerPadding,
            headerPadding
        )

        val txtGlarePadding = scaleHelper.dimenToPx(4)
        binding.txtGlare.setPadding(
            txtGlarePadding,
            txtGlarePadding,
            txtGlarePadding,
            txtGlarePadding
        )
        // A brand-new params object replaces the header's own, so any gravity, weight or margin
        // from XML is dropped. Only MATCH_PARENT width, WRAP_CONTENT height and the top margin
        // remain.
        val headerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        headerParams.setMargins(0, scaleHelper.dimenToPx(4), 0, 0)
        binding.layoutHeader.headerLayout.layoutParams = headerParams
        // Likewise replaces lytScanInstruction's params wholesale: it is centered in its
        // RelativeLayout parent with 40-unit side margins, and any XML rules it had are discarded.
        val lytScanInsParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
            setMargins(scaleHelper.dimenToPx(40), 0, scaleHelper.dimenToPx(40), 0)
        }
        binding.lytScanInstruction.layoutParams = lytScanInsParams
        // This cast, like the other LinearLayout.LayoutParams casts below, requires the view's
        // parent to be a LinearLayout. Moving the view under another ViewGroup type in the layout
        // makes it throw ClassCastException here.
        val stepContParams = binding.layoutStepMain.stepContainer.layoutParams as LinearLayout.LayoutParams
        stepContParams.setMargins(0, scaleHelper.dimenToPx(24), 0, 0)
        binding.layoutStepMain.stepContainer.layoutParams = stepContParams

        val step1Size = binding.layoutStepMain.step1Icon.layoutParams
        step1Size.width = scaleHelper.scaleToPx(22)
        step1Size.height = scaleHelper.dpToPixels(22)
        binding.layoutStepMain.step1Icon.layoutParams = step1Size

        val step2Size = binding.layoutStepMain.step2Icon.layoutParams
        step2Size.width = scaleHelper.scaleToPx(22)
        step2Size.height = scaleHelper.dpToPixels(22)
        binding.layoutStepMain.step2Icon.layoutParams = step2Size

        val step3Size = binding.layoutStepMain.step3Icon.layoutParams
        step3Size.width = scaleHelper.scaleToPx(22)
        step3Size.height = scaleHelper.dpToPixels(22)
        binding.layoutStepMain.step3Icon.layoutParams = step3Size
        binding.statusTxt.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )
        val statusTxtParams = binding.statusTxt.layoutParams as LinearLayout.LayoutParams
        statusTxtParams.setMargins(0, scaleHelper.dimenToPx(24), 0, 0)
        binding.statusTxt.layoutParams = statusTxtParams


        val lytBottomParams = binding.lytBottom.layoutParams as LinearLayout.LayoutParams
        lytBottomParams.setMargins(0, 0, 0, scaleHelper.dimenToPx(26))
        binding.lytBottom.layoutParams = lytBottomParams


        // The same drawable, scan_bottom, is reused for the three error icons further down.
        val imgParams = binding.imgBottom.layoutParams
        imgParams.width = scaleHelper.scaleToPx(16)
        imgParams.height = scaleHelper.dpToPixels(16)
        binding.imgBottom.layoutParams = imgParams
        binding.imgBottom.setImageResource(R.drawable.scan_bottom)

        binding.txtBottom.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(14).toFloat()
        )

        val completedParams = binding.imgScanComplete.layoutParams
        completedParams.width = scaleHelper.scaleToPx(56)
        completedParams.height = scaleHelper.dpToPixels(56)
        binding.imgScanComplete.invalidate()
        // Loads the completion Lottie clip into imgScanComplete without starting playback.
        binding.imgScanComplete.setAnimation(R.raw.scan_completed)

        val txtCompParams = binding.txtScanCompleted.layoutParams as LinearLayout.LayoutParams
        txtCompParams.setMargins(0, scaleHelper.dimenToPx(24), 0, 0)
        binding.txtScanCompleted.layoutParams = txtCompParams
        binding.txtScanCompleted.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(20).toFloat()
        )

        // img_scan_fail
        val failParams = binding.imgScanFail.layoutParams
        failParams.width = scaleHelper.scaleToPx(56)
        failParams.height = scaleHelper.dpToPixels(56)
        binding.imgScanFail.layoutParams = failParams

        // txt_scan_instruction
        binding.txtScanInstruction.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )

        // txt_scan_fail
        val txtFailParams = binding.txtScanFail.layoutParams as LinearLayout.LayoutParams
        txtFailParams.setMargins(0, scaleHelper.dimenToPx(24), 0, 0)
        binding.txtScanFail.layoutParams = txtFailParams
        binding.txtScanFail.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(20).toFloat()
        )

        // btn_rescanning_documents
        val rescannParams = binding.btnRescanningDocuments.layoutParams as LinearLayout.LayoutParams
        // Side margins of 16 and a bottom margin of 44 keep the rescan button off the screen
        // edges.
        rescannParams.setMargins(scaleHelper.dimenToPx(16), 0, scaleHelper.dimenToPx(16), scaleHelper.dimenToPx(44))
        binding.btnRescanningDocuments.layoutParams = rescannParams

        // txt_rescanning_documents padding: top and bottom 12
        val padding12 = scaleHelper.dimenToPx(12)
        binding.txtRescanningDocuments.setPadding(0, padding12, 0, padding12)

        // txt_scan_instruction padding: left and right 34, top and bottom 12
        binding.txtScanInstruction.setPadding(
            scaleHelper.dimenToPx(34),
            padding12,
            scaleHelper.dimenToPx(34),
            padding12
        )

        // txt_rescanning_documents textSize 16
        binding.txtRescanningDocuments.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )

        // btn_rescanning_documents radius 8
        binding.btnRescanningDocuments.setRadius(scaleHelper.dpToPx(8).toFloat())

        // card_instruction radius 4
        binding.cardInstruction.setRadius(scaleHelper.dpToPx(4).toFloat())
        val imgError1Params = binding.imgError1.layoutParams
        imgError1Params.width = scaleHelper.scaleToPx(14)
        imgError1Params.height = scaleHelper.dpToPixels(14)
        binding.imgError1.layoutParams = imgError1Params

        val imgError2Params = binding.imgError2.layoutParams
        imgError2Params.width = scaleHelper.scaleToPx(14)
        imgError2Params.height = scaleHelper.dpToPixels(14)
        binding.imgError2.layoutParams = imgError2Params

        val imgError3Params = binding.imgError3.layoutParams
        imgError3Params.width = scaleHelper.scaleToPx(14)
        imgError3Params.height = scaleHelper.dpToPixels(14)
        binding.imgError3.layoutParams = imgError3Params

        // Reuses the params object just resized above, so both the new size and the 28-unit left
        // margin survive this second assignment.
        val imgError1Margin = binding.imgError1.layoutParams as LinearLayout.LayoutParams
        imgError1Margin.setMargins(scaleHelper.dimenToPx(28), 0, 0, 0)

        binding.imgError1.layoutParams = imgError1Margin

        val imgError2Margin = binding.imgError2.layoutParams as LinearLayout.LayoutParams
        imgError2Margin.setMargins(scaleHelper.dimenToPx(28), 0, 0, 0)

        binding.imgError2.layoutParams = imgError2Margin

        val imgError3Margin = binding.imgError3.layoutParams as LinearLayout.LayoutParams
        imgError3Margin.setMargins(scaleHelper.dimenToPx(28), 0, 0, 0)
        binding.imgError3.layoutParams = imgError3Margin

        // The three error rows get a 76 top gap, 20 above and below the middle row, and 70 under
        // the last, stacking them as one spaced block.
        val lytError1Params = binding.lytError1.layoutParams as LinearLayout.LayoutParams
        lytError1Params.setMargins(0, scaleHelper.dimenToPx(76), 0, 0)
        binding.lytError1.layoutParams = lytError1Params

        val lytError2Params = binding.lytError2.layoutParams as LinearLayout.LayoutParams
        lytError2Params.setMargins(0, scaleHelper.dimenToPx(20), 0, scaleHelper.dimenToPx(20))
        binding.lytError2.layoutParams = lytError2Params

        val lytError3Params = binding.lytError3.layoutParams as LinearLayout.LayoutParams
        lytError3Params.setMargins(0, 0, 0, scaleHelper.dimenToPx(70))
        binding.lytError3.layoutParams = lytError3Params

        binding.txtError1.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )
        binding.txtError2.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )
        binding.txtError3.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )
        // One left padding value is shared by all three error texts, so they keep the same gap
        // from their icons.
        val paddingLeft = scaleHelper.dimenToPx(6)
        binding.txtError1.setPadding(paddingLeft, 0, 0, 0)
        binding.txtError2.setPadding(paddingLeft, 0, 0, 0)
        binding.txtError3.setPadding(paddingLeft, 0, 0, 0)
        binding.imgError1.setImageResource(R.drawable.scan_bottom)
        binding.imgError2.setImageResource(R.drawable.scan_bottom)
        binding.imgError3.setImageResource(R.drawable.scan_bottom)
        binding.txtTurnDoc.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(20).toFloat()
        )
        // Registered on imgBackcrdScan's tree observer, so the listener runs before a draw pass,
        // after the sizes set above have been measured.
        binding.imgBackcrdScan.viewTreeObserver.addOnPreDrawListener(
            ScanPreDrawListener(holder, scaleHelper)
        )

        // analysisEnabled receives the connected value as it stands right now. A Boolean is passed
        // by value, so later connectivity changes do not reach this argument.
        cameraOverlayManager = ScanCameraController(
            activity = this,
            binding = binding,
            textSizeConverter = scaleHelper,
            storage = storage,
            viewModel = viewModel,
            analysisEnabled = connected,
            logger = logger
        )

        val txtBottomPadding = scaleHelper.dimenToPx(6)
        binding.txtBottom.setPadding(txtBottomPadding, 0, 0, 0)

        // Ensure surface is transparent
        binding.overlay.setZOrderMediaOverlay(true)
        // The overlay SurfaceView is a media overlay with a transparent pixel format, so the
        // preview beneath shows through wherever nothing is drawn. The controller registers as the
        // SurfaceHolder.Callback and gets the surface created, changed and destroyed events.
        cameraOverlayManager.surfaceHolder = binding.overlay.holder
        cameraOverlayManager.surfaceHolder.setFormat(PixelFormat.TRANSPARENT)
        cameraOverlayManager.surfaceHolder.addCallback(cameraOverlayManager)

        // Built from the controller's current lensFacing. Changing that field later leaves this
        // selector unchanged until it is rebuilt.
        cameraOverlayManager.cameraSelector = CameraSelector
            .Builder()
            .requireLensFacing(cameraOverlayManager.lensFacing)
            .build()
        binding.layoutHeader.backButton.setImageResource(R.drawable.back_white)
        binding.layoutHeader.headerLayout.setBackgroundColor(Color.TRANSPARENT)

        // An Arabic locale preference flips the back arrow 180 degrees. The case-insensitive match
        // accepts "AR", but a longer tag such as "ar-SA" does not match and leaves the arrow
        // unrotated.
        if (storage.getPreferredLocale().equals("ar", ignoreCase = true)) {
            binding.layoutHeader.backButton.rotation = 180f
        }

        // The scan loop animation starts at once and repeats without end through the INFINITE
        // repeatCount.
        binding.lottieAnimationView.setAnimation(R.raw.scan)
        binding.lottieAnimationView.playAnimation()
        binding.lottieAnimationView.repeatCount = LottieDrawable.INFINITE
        // The outcome of the permission request goes to a CameraPermissionHandler that holds the
        // controller.
        PermissionHelper.requestPermissions(
            this,
            CameraPermissionHandler(cameraOverlayManager)
        )

        val camera = viewModel.cameraViewModel


        // Seeded before the observers attach. LiveData replays its latest value to a new observer
        // once the activity is at least started, so ScanStatusHandler receives this initial
        // connectivity value.
        camera.status.value = connected

        // Each stream is bound to this activity's lifecycle. Observers get no updates while the
        // activity is stopped and are removed on destroy, so onDestroy needs no manual
        // unsubscribe.
        camera.status.observe(this, ObserverAdapter(ScanStatusHandler(this)))
        camera.label.observe(this, ObserverAdapter(ScanLabelHandler(this)))
        camera.progress.observe(this, ObserverAdapter(ScanProgressHandler(this)))
        camera.crop.observe(this, ObserverAdapter(ScanCropHandler(this)))
        camera.border.observe(this, ObserverAdapter(ScanBorderHandler(this)))
        camera.loaderAnimation.observe(this, ObserverAdapter(LoaderAnimationUpdater(this)))
        camera.orientation.observe(this, ObserverAdapter(ScanOrientationHandler(this)))
        camera.preview.observe(this, ObserverAdapter(ScanPreviewHandler(this)))
        camera.error.observe(this, ObserverAdapter(ScanErrorHandler(this)))
        camera.retry.observe(this, ObserverAdapter(ScanRetryHandler(this)))
        camera.result.observe(this, ObserverAdapter(ScanResultHandler(this)))
        camera.capture.observe(this, ObserverAdapter(ScanCaptureHandler(this)))
        camera.flash.observe(this, ObserverAdapter(ScanFlashHandler(this)))
        camera.captureResult.observe(this, ObserverAdapter(CaptureResultHandler(this)))
        camera.captureAnimation.observe(this, ObserverAdapter(CaptureAnimationHandler(this)))
        camera.timer.observe(this, ObserverAdapter(ScanTimerHandler(this)))
        camera.complete.observe(this, ObserverAdapter(ScanCompleteHandler(this)))
        camera.dismiss.observe(this, ObserverAdapter(ScanDismissHandler(this)))

        // With this activity as lifecycle owner, the callback is enabled only while the activity
        // is started. While enabled it takes the place of the default back behaviour, so back no
        // longer finishes the activity on its own.
        onBackPressedDispatcher.addCallback(
            this,
            onBackPressed = BackPressHandler(this)
        )
    }




    /**
     * The permission is checked against the controller's activity, not this one. Without the
     * camera permission the selection is ignored. pos and id are never read, so every item leads
     * to the same bindUseCases call.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            cameraOverlayManager.activity, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCameraPermission) {
            cameraOverlayManager.bindUseCases()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }


    /**
     * The camera view model is released before the controller's executor is shut down, both after
     * super.onDestroy has run.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.cameraViewModel.release()
        cameraOverlayManager.executor.shutdown()
    }

    /**
     * The extra is read before the hasExtra check, and a missing key already gives null, so both
     * checks guard against the absent case. With no extra, nothing is logged and no document is
     * set on the view model.
     */
    fun handleDocumentExtra() {
        val selectedDoc = intent.getStringExtra(getString(R.string.doc_key))
        if (intent.hasExtra(getString(R.string.doc_key))) {
            if (selectedDoc != null) {

                logger.log("selectedDoc from activity x live: $selectedDoc")
                viewModel.setSelectedDocument(selectedDoc, resources)
            }
        }
    }

    /**
     * Builds a new dialog on every call and keeps no reference to it, so two calls stack two
     * dialogs. Exit dismisses the dialog, resets the shared SessionData.holder and finishes this
     * activity; cancel only dismisses.
     */
    fun showBackDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogBinding = DialogBackBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBinding.root)
        val headerParams = dialogBinding.headerText.layoutParams as LinearLayout.LayoutParams
        val margin = scaleHelper.dimenToPx(16)
        headerParams.setMargins(margin, margin, margin, 0)
        dialogBinding.headerText.layoutParams = headerParams
        val cardParams = dialogBinding.card.layoutParams
        // Only the card width is set, from scaleToPx(280); its height stays as defined in XML.
        cardParams.width = scaleHelper.scaleToPx(280)
        dialogBinding.card.layoutParams = cardParams
        dialogBinding.card.setRadius(scaleHelper.dpToPx(14).toFloat())
        dialogBinding.headerText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(18).toFloat()
        )
        dialogBinding.titleText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(14).toFloat()
        )
        dialogBinding.cancelButton.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )
        dialogBinding.exitButton.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            scaleHelper.toPixels(16).toFloat()
        )

        val titleParams = dialogBinding.titleText.layoutParams as LinearLayout.LayoutParams
        titleParams.setMargins(margin, margin, margin, margin)
        dialogBinding.titleText.layoutParams = titleParams
        val margin12 = scaleHelper.dimenToPx(12)
        val cancelParams = dialogBinding.cancelButton.layoutParams as LinearLayout.LayoutParams
        cancelParams.setMargins(0, margin12, 0, margin12)
        dialogBinding.cancelButton.layoutParams = cancelParams

        val exitParams = dialogBinding.exitButton.layoutParams as LinearLayout.LayoutParams
        exitParams.setMargins(scaleHelper.dimenToPx(24), margin12, scaleHelper.dimenToPx(16), margin12)
        dialogBinding.exitButton.layoutParams = exitParams
        // Fonts are loaded with the application context, and the header and body get different
        // faces.
        dialogBinding.headerText.typeface = ResourcesCompat.getFont(applicationContext, R.font.pingmedium)
        dialogBinding.titleText.typeface = ResourcesCompat.getFont(applicationContext, R.font.regular)
        dialogBinding.headerText.text = getString(R.string.back_dialog_header)
        dialogBinding.titleText.text = getString(R.string.back_dialog_title)
        dialogBinding.exitButton.setOnClickListener {
            dialog.dismiss()
            SessionData.holder.reset()
            finish()
        }
        dialogBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // Setting cancelable to false ignores the back key and outside taps, so only the two
        // buttons close the dialog.
        dialog.setCancelable(false)
        // window!! throws if the dialog has no window. The transparent background lets the card's
        // rounded corners show, and DialogAnimation supplies the window's enter and exit
        // animations.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    }
}
