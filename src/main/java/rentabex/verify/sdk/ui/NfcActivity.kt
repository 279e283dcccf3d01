/*
 * Runs the NFC chip-reading step of a document check: it shows the captured document image, checks
 * that an NFC adapter exists and is on, and hands tapped tags to NfcReadViewModel. When an adapter
 * is on, onCreate builds a PendingIntent that points back at this same activity with SINGLE_TOP.
 * onResume enables foreground dispatch with it and onPause disables it, so each tapped tag comes
 * back through onNewIntent, is stored in TagProvider and is passed to onTagDiscovered. LiveData on
 * the view model then pushes progress, errors, the chip photo and completion back into dialogs
 * here. The fields dialog, bottomSheetDialog and isNfcActivityOpen are shared by all these
 * handlers to decide which dialog is live and whether anything may be shown. The screen is left by
 * skipping NFC (skipNfc then finish), by cancelling verification from the back dialog, or when the
 * success animation ends.
 */
package rentabex.verify.sdk.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieDrawable
import app.common.DisplayUtils
import common.MrzManager
import app.common.NoInternetDialog
import app.databinding.ActivityWaitingForNfcBinding
import app.databinding.BackDialogBinding
import app.databinding.BottomSheetDialogBinding
import app.databinding.DialogFailureNfcBinding
import app.databinding.DialogSuccessBinding
import org.jmrtd.BACKey
import rentabex.verify.sdk.model.TagProvider
import rentabex.verify.sdkNew.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.android.ext.android.inject
import app.passport.LivenessConfigHolder
import app.passport.SdkConfig
import app.passport.SessionData
import app.model.NfcReadViewModel
import viewmodel.UploadViewModel
import java.util.Objects

/**
 * Covers the whole class, which still calls APIs deprecated on newer platforms, such as the
 * untyped getParcelableExtra used before Android 13.
 */
@Suppress("DEPRECATION")
class NfcActivity : BaseActivity() {
    /**
     * Set in onCreate. Later `!!` uses rely on onCreate having run, while showNfcNotSupported and
     * showNfcNotEnabled use `?.let` and do nothing if it is still null.
     */
    private var binding: ActivityWaitingForNfcBinding? = null
    /**
     * Koin resolves these lazily on first access. viewModel owns the state LiveData observed in
     * onCreate, and uploader sends the chip photo and reports uploadError.
     */
    private val viewModel: NfcReadViewModel by inject()
    private val dimens: DisplayUtils by inject()
    private val uploader: UploadViewModel by inject()

    /**
     * Stays null until onCreate or the settings callback finds an adapter. onResume enables
     * dispatch only when both this and pendingIntent are non-null, so without them no tag intents
     * arrive.
     */
    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    /**
     * Kept only so that it can be constructed and set up in onCreate.
     */
    private var mrzManager: MrzManager? = null
    /**
     * Holds the current failure dialog. showFailureDialog replaces it on every failure, and
     * onNewIntent, onCancelClick and onExitClick dismiss it.
     */
    private var dialog: Dialog? = null
    /**
     * Holds the scanning-progress sheet, which onTagDiscovered builds anew for each accepted tag.
     */
    private var bottomSheetDialog: Dialog? = null
    /**
     * Set true in onCreate and onResume, and false in onStop, onDestroy and in onPause when
     * finishing. The failure, progress and success dialogs are only shown while it is true.
     */
    private var isNfcActivityOpen = false
    /**
     * Assigned only when the progress sheet is built, which is why updateProgress checks
     * isInitialized: progress can be posted before any tag has been accepted.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var percentageText: TextView
    /**
     * Counts the failure dialogs shown so far and is compared with maxRetries in
     * showFailureDialog. Nothing in this class lowers it.
     */
    private var onFailedCount = 0

    /**
     * Registered while the activity is being constructed, which the Activity Result API requires
     * before the activity is started. The result code is ignored, and the adapter state is simply
     * read again on return.
     */
    private val settingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _ -> // the settings screen always answers RESULT_CANCELED
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            // An adapter that exists but is off gets the turn-on prompt again, and a missing
            // adapter gets the not-supported message. Returning from settings with NFC still off
            // therefore shows the prompt once more.
            if (nfcAdapter == null || !nfcAdapter!!.isEnabled) {
                if (nfcAdapter != null && !nfcAdapter!!.isEnabled) showNfcNotEnabled()
                else showNfcNotSupported()
            } else {
                // The system adds the tag extras to this intent when it dispatches a tag, so on
                // newer versions the PendingIntent is created as mutable. SINGLE_TOP makes the
                // dispatch reach onNewIntent on this instance instead of starting a new activity.
                pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, NfcActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    // Older versions pass no flags.
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, NfcActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        0
                    )
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWaitingForNfcBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        // Set before any observer can fire, because the dialog methods return early while it is
        // false.
        isNfcActivityOpen = true
        when {
            // The document type is read from an extra whose key is a string resource. A missing or
            // null extra keeps the earlier value. onTagDiscovered and showFailureDialog call
            // requireNonNull on the document type, so it must be set by the time a tag or a
            // failure arrives.
            intent.hasExtra(getString(R.string.doc_key)) -> {
                val type = intent.getStringExtra(getString(R.string.doc_key))
                if (type != null) {
                    viewModel.state.documentType.value = type
                }
            }
        }

        // MrzManager shares the binding, storage, viewModel and uploader with this activity, and
        // setup is called right after construction.
        mrzManager = MrzManager(dimens, binding!!, this, storage, viewModel, uploader)
        mrzManager!!.setup()
        // Besides showing the image, this also wires the back and skip buttons.
        loadCapturedImage()
        logger.d("handleInternetConnection: ")
        // Copies the connection flag into state. The isConnected observer registered below
        // receives this value too, because LiveData delivers the latest value to a new observer.
        viewModel.state.isConnected.value = connected
        // NFC is prepared only when online. When offline at start, nfcAdapter and pendingIntent
        // stay null, so onResume enables no dispatch until the settings callback sets them.
        if (viewModel.state.isConnected.value == true) {
            viewModel.state.isNfcStarted.value = true
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            if (nfcAdapter == null || !nfcAdapter!!.isEnabled) {
                if (nfcAdapter != null && !nfcAdapter!!.isEnabled) showNfcNotEnabled()
                else showNfcNotSupported()
            } else {
                pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, NfcActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, NfcActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        0
                    )
                }
            }
            // Clears leftover dialogs and closes any stored tag, so a read always starts from a
            // fresh tap.
            dialog?.dismiss()
            bottomSheetDialog?.dismiss()
            TagProvider.closeTag()
        }
        // Each observer is tied to this activity's lifecycle. Completion opens the success dialog,
        // progress moves the bar, errors open the failure dialog and a chip photo triggers its
        // upload.
        viewModel.state.isReadCompleted.observe(this) { isCompleted ->
            if (isCompleted) showSuccessDialog()
        }
        viewModel.state.isConnected.observe(this) { isConnected ->
            handleInternetConnectionData(isConnected)
        }
        viewModel.state.progress.observe(this) { progress ->
            setMrtdProgress(progress)
        }
        viewModel.state.error.observe(this) { error ->
            showError(error)
        }
        viewModel.state.photo.observe(this) { photo ->
            uploadImage(photo)
        }
        // Upload errors use the same failure path, so they also count toward onFailedCount and
        // toward the automatic skip.
        uploader.uploadError.observe(this) { error -> showError(error) }
        // A back press opens the confirm-exit dialog instead of finishing the activity.
        onBackPressedDispatcher.addCallback(this) { showBackDialog() }
    }

    /**
     * Acts only when offline. The flag passed tells the dialog whether the activity is still
     * usable, that is, neither finishing nor destroyed.
     */
    fun handleInternetConnectionData(isConnected: Boolean) {
        logger.log("handleInternetConnectionData: $isConnected")
        if (!isConnected) {
            NoInternetDialog.showDialogOnUiThread(this, !isFinishing && !isDestroyed)
        }
    }

    /**
     * Only hides the panel, leaving the user on this screen, where they can still skip.
     */
    private fun hideSettingsPrompt(binding: ActivityWaitingForNfcBinding) {
        binding.nfcDialogTurnon.layoutDialog.visibility = View.GONE
    }

    /**
     * Going through settingsLauncher makes the return from settings check the adapter again. The
     * panel is hidden at once rather than on return.
     */
    private fun openNfcSettings(binding: ActivityWaitingForNfcBinding) {
        val intent = Intent(Settings.ACTION_NFC_SETTINGS)
        settingsLauncher.launch(intent)
        binding.nfcDialogTurnon.layoutDialog.visibility = View.GONE
    }

    /**
     * Both the back and skip listeners are set whatever happens while decoding the image.
     */
    fun loadCapturedImage() {
        val binding = binding!!
        // Routing through the dispatcher makes the header back button reach the callback from
        // onCreate, and so showBackDialog.
        binding.layoutHeader.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // Any failure is printed and leaves the image view empty: null capturedImage fails on
        // `!!`, and bytes that do not decode make createScaledBitmap throw on a null bitmap.
        try {
            val matrix = Matrix()
            // The 90-degree rotation is applied to the already scaled bitmap. Example: a 2048 by
            // 2048 scaled image stays 2048 by 2048 after the rotation.
            matrix.postRotate(90f)
            val imageBytes = SessionData.getInstance().capturedImage
            val bitmap =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes!!.size)
            val scaledBitmap: Bitmap =
                Bitmap.createScaledBitmap(bitmap, 2048, 2048, true)
            val rotatedBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0,
                0,
                scaledBitmap.width,
                scaledBitmap.height,
                matrix,
                true
            )
            // Looked up by id rather than through binding.
            val imageView = findViewById<ImageView>(R.id.imageview)

            imageView.setImageBitmap(rotatedBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Skip goes to onExitClick, which marks NFC as skipped and finishes this activity.
        binding.txtSkip.setOnClickListener { onExitClick() }
    }

    /**
     * Reuses the turn-on panel, showing its message area, the not-supported text and an OK label.
     * Its button only hides the panel.
     */
    fun showNfcNotSupported() {
        binding?.let { current ->
            current.nfcDialogTurnon.layoutDialog.visibility = View.VISIBLE
            current.nfcDialogTurnon.layoutMessage.visibility = View.VISIBLE
            current.nfcDialogTurnon.txtDescription.text = getString(R.string.nfc_not_supported_desc)
            current.nfcDialogTurnon.txtButton.text = getString(R.string.nfc_not_enabled_btn_ok)

            current.nfcDialogTurnon.btnAction.setOnClickListener { hideSettingsPrompt(current) }
        }
    }

    /**
     * Shows the panel with its layout's own texts, and its button opens the NFC settings.
     */
    fun showNfcNotEnabled() {
        binding?.let { current ->
            current.nfcDialogTurnon.layoutDialog.visibility = View.VISIBLE

            current.nfcDialogTurnon.btnAction.setOnClickListener { openNfcSettings(current) }
        }
    }

    /**
     * Reached through foreground dispatch, because the PendingIntent targets this activity with
     * SINGLE_TOP.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logger.d("onNewIntent: ")
        // Closes the previously stored tag before a new one is stored.
        TagProvider.closeTag()
        // Uses the typed getter on Android 13 and later, and the untyped getter with a cast on
        // older versions.
        val tag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(
                    NfcAdapter.EXTRA_TAG
                ) as Tag?
            }

        // Only an IsoDep view of the tag is stored. IsoDep.get returns null for tags without that
        // technology, so TagProvider can still end up holding null.
        if (tag != null) {
            TagProvider.setTag(IsoDep.get(tag))
        }
        println("Got new intent!")

        // A new tap closes any failure or progress dialog still open, before the read is attempted
        // again.
        dialog?.dismiss()
        bottomSheetDialog?.dismiss()

        // The raw tag is passed on even if it is null. The passport path uses it directly.
        onTagDiscovered(tag)
    }

    /**
     * Proceeds only while readEnabled is true, and disables reading at once, so more tag intents
     * during a read are ignored.
     */
    fun onTagDiscovered(tag: Tag?) {
        if (viewModel.getScanState().getReadEnabled().value == true) {
            viewModel.getScanState().disableRead()
            // The progress sheet is built only while the activity is marked open. The read below
            // starts either way.
            if (isNfcActivityOpen) {
                bottomSheetDialog = Dialog(this)
                bottomSheetDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val binding =
                    BottomSheetDialogBinding.inflate(bottomSheetDialog!!.layoutInflater)
                bottomSheetDialog!!.setContentView(binding.root)
                // For the "ar" locale the bar is turned 180 degrees, so it fills from the right.
                if (storage.getPreferredLocale().equals("ar", ignoreCase = true)) {
                    binding.progressBar.rotation = 180f
                }
                // Kept in fields so that updateProgress can reach this sheet's bar and label
                // later.
                progressBar = binding.progressBar
                percentageText = binding.txtDialogPercentage
                val padding = dimens.dimenToPx(16)
                binding.root.setPadding(padding, padding, padding, padding)

                val barParams = binding.progressBar.layoutParams
                barParams.width = dimens.scaleToPx(200)
                barParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                binding.progressBar.layoutParams = barParams

                // These casts require the views' parents to be LinearLayouts. Otherwise they throw
                // ClassCastException.
                val scanLayout = binding.progressBar.layoutParams as LinearLayout.LayoutParams
                scanLayout.setMargins(0, dimens.dimenToPx(8), 0, 0)
                binding.progressBar.layoutParams = scanLayout

                binding.txtDialogPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())
                binding.txtScanning.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(20).toFloat())
                binding.txtDialogDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())

                val heading = binding.txtScanning.layoutParams as LinearLayout.LayoutParams
                heading.setMargins(
                    0, dimens.dimenToPx(24), 0, // Right
                    0     // Bottom
                )
                binding.txtScanning.layoutParams = heading

                val title = binding.txtDialogDesc.layoutParams as LinearLayout.LayoutParams
                title.setMargins(
                    0, dimens.dimenToPx(16), 0, dimens.dimenToPx(28)
                )
                binding.txtDialogDesc.layoutParams = title

                // Passport documents get their own "don't move" text, and all other types share
                // the generic one.
                if (Objects.requireNonNull(viewModel.state.documentType.value)!!.equals(getString(R.string.e_passport), ignoreCase = true)) {
                    binding.txtDialogDesc.text = getString(R.string.dialog_dontmove_pass)
                } else {
                    binding.txtDialogDesc.text = getString(R.string.dialog_dontmove)
                }

                // The window size, background, animation and gravity are set after show(), so the
                // sheet appears full width at the bottom of the screen.
                bottomSheetDialog!!.show()

                // Not cancelable, so back presses and outside touches do not close the sheet.
                bottomSheetDialog!!.setCancelable(false)

                bottomSheetDialog!!.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                bottomSheetDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                bottomSheetDialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
                bottomSheetDialog!!.window!!.setGravity(Gravity.BOTTOM)
            }

            // A passport is read straight from the raw tag. Any other document needs a non-empty
            // document number, expiry date and birth date plus a stored IsoDep, and otherwise no
            // read starts. A null value for any of them throws on `!!`.
            if (Objects.requireNonNull(viewModel.getScanState().getDocumentType().value)!!
                    .equals(getString(R.string.e_passport), ignoreCase = true)
            ) {
                viewModel.readTag(tag)
            } else if (viewModel.getScanState().getDocumentNumber().value!!.isNotEmpty() &&
                viewModel.getScanState().getExpiryDate().value!!.isNotEmpty() &&
                viewModel.getScanState().getBirthDate().value!!.isNotEmpty() &&
                TagProvider.getTag() != null
            ) {

                // The order matches the BACKey constructor: document number, then date of birth,
                // then date of expiry.
                val mrzInfo =
                    BACKey(
                        viewModel.getScanState().getDocumentNumber().value,
                        viewModel.getScanState().getBirthDate().value,
                        viewModel.getScanState().getExpiryDate().value
                    )

                logger.log("readPassport: $mrzInfo")

                // Any read already running is stopped before the BAC read starts on the stored
                // IsoDep.
                viewModel.stopReading()
                viewModel.readDocument(TagProvider.getTag(), mrzInfo)
            }
        }
    }

    /**
     * A value of 0 is ignored, so a reset to zero leaves the bar where it was. showSuccessDialog
     * also calls this with 100.
     */
    @SuppressLint("SetTextI18n")
    fun setMrtdProgress(percentage: Int) {
        Log.d("NfcActivity", "setMRTDProgressBarPercentage: $percentage")

        if (percentage != 0)
            runOnUiThread {
                updateProgress(percentage)
            }
    }

    /**
     * Null errors are dropped, so clearing the error LiveData to null opens no dialog.
     */
    fun showError(error: String?) {
        Log.d("NfcActivity", "showError: $error")
        error?.let {
            runOnUiThread {
                showErrorSafely(error)
            }
        }
    }

    private fun showErrorSafely(error: String) {
        Log.d("TAG", "showError: $error")
        showFailureDialog(error)
    }

    /**
     * Example with maxRetries 3: the first three failures each show a dialog and raise
     * onFailedCount from 0 to 3, and the fourth meets 3 >= 3, so NFC is skipped and the activity
     * finishes. With maxRetries 0 the skip branch never runs. A null maxRetries throws on `!!`.
     */
    fun showFailureDialog(event: String) {
        if (!isNfcActivityOpen) return // Exit early if activity is not open

        dialog?.dismiss()

        if (viewModel.state.isReadCompleted.value != true &&
            onFailedCount >= viewModel.state.maxRetries.value!! &&
            (viewModel.state.maxRetries.value == null || viewModel.state.maxRetries.value != null &&
                    viewModel.state.maxRetries.value != 0)
        ) {
            // Marks NFC as skipped in the shared config, just like the skip button does.
            LivenessConfigHolder.getInstance().isNfcSkipped = true
            dialog?.dismiss()
            bottomSheetDialog?.dismiss()
            viewModel.skipNfc()
            finish()
            return
        }

        // Counted only when a dialog is actually shown, not when the skip branch is taken.
        onFailedCount++

        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Inflated with no parent and then bound, so the root's own layout params are not applied
        // until setContentView.
        val binding = DialogFailureNfcBinding.bind(
            dialog!!.layoutInflater.inflate(
                R.layout.dialog_failure_nfc,
                null,
                false
            )
        )
        dialog!!.setContentView(binding.root)

        val padding = dimens.dimenToPx(16)
        binding.layoutDialog.setPadding(padding, padding, padding, padding)
        val headerParams = binding.headerIcon.layoutParams
        headerParams.width = dimens.scaleToPx(56)
        headerParams.height = dimens.dpToPixels(56)
        binding.headerIcon.layoutParams = headerParams
        val firstIconParams = binding.iconFirst.layoutParams
        firstIconParams.width = dimens.scaleToPx(20)
        firstIconParams.height = dimens.dpToPixels(20)
        binding.iconFirst.layoutParams = firstIconParams
        val animationParams = binding.animationView.layoutParams
        animationParams.width = dimens.scaleToPx(145)
        animationParams.height = dimens.dpToPixels(145)
        binding.animationView.layoutParams = animationParams
        val animationMargins = binding.animationView.layoutParams as LinearLayout.LayoutParams
        animationMargins.setMargins(
            0,
            dimens.dimenToPx(24),
            0,
            dimens.dimenToPx(18)
        )
        binding.animationView.layoutParams = animationMargins
        val secondIconParams = binding.iconSecond.layoutParams
        secondIconParams.width = dimens.scaleToPx(20)
        secondIconParams.height = dimens.dpToPixels(20)
        binding.iconSecond.layoutParams = secondIconParams

        val headerMargins = binding.headerIcon.layoutParams as LinearLayout.LayoutParams
        headerMargins.setMargins(
            0, // Left
            dimens.dimenToPx(8), // Top
            0, // Right
            0  // Bottom
        )
        binding.headerIcon.layoutParams = headerMargins

        binding.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(20).toFloat())
        val titleMargins = binding.txtTitle.layoutParams as LinearLayout.LayoutParams
        titleMargins.setMargins(
            0, // Left
            dimens.dimenToPx(24), // Top
            0, // Right
            0  // Bottom
        )
        binding.txtTitle.layoutParams = titleMargins

        binding.txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())
        val descriptionMargins = binding.txtDescription.layoutParams as LinearLayout.LayoutParams
        descriptionMargins.setMargins(
            dimens.dimenToPx(6), // Left
            dimens.dimenToPx(16), // Top
            0, // Right
            0  // Bottom
        )
        binding.txtDescription.layoutParams = descriptionMargins

        binding.txtHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())
        binding.animationView.playAnimation()
        binding.animationView.repeatCount = LottieDrawable.INFINITE
        binding.animationView.setAnimation(R.raw.nfc_read_failed)

        // The error string "card" means wrong MRZ data: the title and animation are hidden and the
        // MRZ message is shown. Any other error shows the incomplete-scan text for a passport or
        // for other documents.
        if (event.equals("card", ignoreCase = true)) {
            binding.txtTitle.visibility = View.GONE
            binding.animationView.visibility = View.GONE
            binding.txtDescription.text = resources.getString(R.string.mrz_wrong)
        } else {
            if (Objects.requireNonNull(viewModel.state.documentType.value)!!
                    .equals(getString(R.string.e_passport), ignoreCase = true)
            ) {
                binding.txtDescription.text =
                    resources.getString(R.string.passport_scan_not_complete_desc)
            } else {
                binding.txtDescription.text = resources.getString(R.string.scan_not_complete_desc2)
            }
        }

        val hintMargins = binding.txtHint.layoutParams as LinearLayout.LayoutParams
        hintMargins.setMargins(
            dimens.dimenToPx(6), // Left
            dimens.dimenToPx(16), // Top
            0, // Right
            0  // Bottom
        )
        binding.txtHint.layoutParams = hintMargins

        val firstIconMargins = binding.iconFirst.layoutParams as LinearLayout.LayoutParams
        firstIconMargins.setMargins(
            0, // Left
            dimens.dimenToPx(16), // Top
            0, // Right
            0  // Bottom
        )
        binding.iconFirst.layoutParams = firstIconMargins
        val secondIconMargins = binding.iconSecond.layoutParams as LinearLayout.LayoutParams
        secondIconMargins.setMargins(
            0, // Left
            dimens.dimenToPx(16), // Top
            0, // Right
            0  // Bottom
        )
        binding.iconSecond.layoutParams = secondIconMargins
        val buttonMargins = binding.btnAction.layoutParams as LinearLayout.LayoutParams
        buttonMargins.setMargins(
            0, // Left
            dimens.dimenToPx(16), // Top
            0, // Right
            dimens.dimenToPx(12)  // Bottom
        )
        binding.btnAction.layoutParams = buttonMargins

        val title = dimens.dimenToPx(12)
        binding.txtButton.setPadding(
            0,
            title,
            0,
            title
        )

        binding.btnAction.radius = dimens.dpToPx(8).toFloat()
        binding.txtButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())

        // The button only closes the dialogs and stops reading. A new tap is needed to try again.
        binding.btnAction.setOnClickListener { onCancelClick() }

        dialog!!.show()
        dialog!!.setCancelable(false)
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog!!.window!!.setGravity(Gravity.BOTTOM)

        // The progress sheet is dismissed last, so the failure dialog takes its place.
        bottomSheetDialog?.dismiss()
    }

    private fun onCancelClick() {
        dialog?.dismiss()
        bottomSheetDialog?.dismiss()
        viewModel.stopReading()
    }

    /**
     * Foreground dispatch must be turned off before the activity leaves the foreground, which is
     * why it is disabled here. When finishing, the open progress sheet is dismissed so that no
     * dialog stays attached to the finishing activity.
     */
    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
        if (isFinishing) {
            isNfcActivityOpen = false
            viewModel.stopReading()
            if (bottomSheetDialog != null && bottomSheetDialog!!.isShowing)
                bottomSheetDialog!!.dismiss()
        }
    }

    /**
     * With null filters and tech lists, this activity receives every tag discovered while it is in
     * the foreground. Any exception from enabling dispatch is only printed.
     */
    override fun onResume() {
        super.onResume()
        isNfcActivityOpen = true
        try {
            if (nfcAdapter != null && pendingIntent != null) {
                nfcAdapter!!.enableForegroundDispatch(this, pendingIntent, null, null)
            }
        } catch (e: Exception) {
            println("onResume error")
        }
    }

    /**
     * Unregisters the network listener, then disposes the repository's disposables unless they are
     * already disposed, and finally stops reading.
     */
    override fun onDestroy() {
        super.onDestroy()
        NoInternetDialog.unregisterNetworkListener(this)
        val disposables = viewModel.repository.disposables
        if (!disposables.isDisposed) {
            disposables.dispose()
            disposables.clear()
        }
        isNfcActivityOpen = false
        viewModel.stopReading()
    }

    /**
     * Runs each time the activity leaves view, so leaving mid-read stops the read. onResume marks
     * the activity open again.
     */
    override fun onStop() {
        super.onStop()
        isNfcActivityOpen = false
        viewModel.stopReading()
    }

    /**
     * Uses a local Dialog, not the dialog field, so onNewIntent and onCancelClick do not close it.
     * It is not cancelable, so only its two buttons dismiss it.
     */
    fun showBackDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = BackDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(binding.root)

        val headerParams = binding.txtHeader.layoutParams as LinearLayout.LayoutParams
        val margin = dimens.dimenToPx(16)

        headerParams.setMargins(margin, margin, margin, 0)
        binding.txtHeader.layoutParams = headerParams

        val cardParams = binding.cardView.layoutParams
        // Only the width is set here. The height keeps the value from the layout.
        cardParams.width = dimens.scaleToPx(280)
        binding.cardView.layoutParams = cardParams
        binding.cardView.radius = dimens.dpToPx(14).toFloat()

        binding.txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(18).toFloat())
        binding.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(14).toFloat())
        binding.btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())
        binding.btnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(16).toFloat())

        val dialogDescription = binding.txtTitle.layoutParams as LinearLayout.LayoutParams
        dialogDescription.setMargins(margin, margin, margin, margin)
        binding.txtTitle.layoutParams = dialogDescription

        val buttonVertical = dimens.dimenToPx(12)

        val negative = binding.btnCancel.layoutParams as LinearLayout.LayoutParams
        negative.setMargins(0, buttonVertical, 0, buttonVertical)
        binding.btnCancel.layoutParams = negative

        val positive = binding.btnConfirm.layoutParams as LinearLayout.LayoutParams
        val buttonStart = dimens.dimenToPx(24)
        val buttonEnd = dimens.dimenToPx(16)
        positive.setMargins(buttonStart, buttonVertical, buttonEnd, buttonVertical)
        binding.btnConfirm.layoutParams = positive

        binding.txtHeader.typeface = ResourcesCompat.getFont(applicationContext, R.font.pingmedium)
        binding.txtTitle.typeface = ResourcesCompat.getFont(applicationContext, R.font.regular)
        binding.txtHeader.text = getString(R.string.back_dialog_header)
        binding.txtTitle.text = getString(R.string.back_dialog_title)
        // Confirm cancels the whole verification, while Cancel just closes this dialog and stays
        // on the screen.
        binding.btnConfirm.setOnClickListener {
            onConfirmExitClick(dialog)
        }
        binding.btnCancel.setOnClickListener { onDismissClick(dialog) }
        dialog.show()
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    }

    private fun onDismissClick(dialog: Dialog) {
        dialog.dismiss()
    }

    /**
     * Unlike onConfirmExitClick, this does not cancel the verification. It marks NFC as skipped,
     * calls skipNfc and finishes only this activity.
     */
    private fun onExitClick() {
        LivenessConfigHolder.getInstance().isNfcSkipped = true
        dialog?.dismiss()
        bottomSheetDialog?.dismiss()
        viewModel.skipNfc()
        finish()
    }

    /**
     * Ends through SessionData.finishActivity instead of finish(), after the view model cancels
     * the verification.
     */
    private fun onConfirmExitClick(dialog: Dialog) {
        dialog.dismiss()
        viewModel.cancelVerification()
        SessionData.getInstance().finishActivity(this)
    }

    /**
     * Returns early if the activity is finishing or not marked open. It closes the progress sheet,
     * then pushes 100 into the progress fields.
     */
    private fun showSuccessDialog() {

        if (isFinishing || !isNfcActivityOpen) return // Exit early if activity is not open
        if (bottomSheetDialog != null && bottomSheetDialog!!.isShowing) bottomSheetDialog?.dismiss()
        setMrtdProgress(100)
        if (isNfcActivityOpen) {
            val successDialog =
                Dialog(this)
            successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val binding = DialogSuccessBinding.inflate(successDialog.layoutInflater)

            successDialog.setContentView(binding.root)

            val padding = dimens.dimenToPx(16)
            binding.root.setPadding(padding, padding, padding, padding)
            val imageParams = binding.imgScanComplete.layoutParams
            imageParams.width = dimens.scaleToPx(56)
            imageParams.height = dimens.dpToPixels(56)
            binding.imgScanComplete.layoutParams = imageParams

            val imageMargins = binding.imgScanComplete.layoutParams as LinearLayout.LayoutParams
            imageMargins.setMargins(
                0, // Left
                dimens.dimenToPx(8), // Top
                0, // Right
                0  // Bottom
            )
            binding.imgScanComplete.layoutParams = imageMargins

            binding.txtScanCompleted.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens.toPixels(24).toFloat())
            val textMargins = binding.txtScanCompleted.layoutParams as LinearLayout.LayoutParams
            textMargins.setMargins(
                0, // Left
                dimens.dimenToPx(16), // Top
                0, // Right
                dimens.dimenToPx(28) // Bottom
            )
            binding.txtScanCompleted.layoutParams = textMargins
            // The activity finishes only when the completion animation ends, through the listener
            // below, and not when the dialog is shown.
            binding.imgScanComplete.playAnimation()
            binding.imgScanComplete.setAnimation(R.raw.scan_completed)
            binding.imgScanComplete.addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    successDialog.dismiss()
                    finish()
                }
            })

            successDialog.show()
            successDialog.setCancelable(false)
            successDialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            successDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            successDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            successDialog.window!!.setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * Example: 45 sets the bar to 45 and the label to "45%". Nothing happens until a progress
     * sheet has assigned both fields.
     */
    @SuppressLint("SetTextI18n")
    private fun updateProgress(percentage: Int) {
        if (::progressBar.isInitialized && ::percentageText.isInitialized) {
            progressBar.progress = percentage
            percentageText.text = "$percentage%"
        }
    }

    /**
     * A null photo is ignored. Otherwise SessionData writes the bitmap to a file, which is sent as
     * the multipart field "file" under that file's name, with the session id and the type
     * "nfcImage". A null SdkConfig.baseUrl throws on `!!`. Failures come back through uploadError
     * into showError.
     */
    private fun uploadImage(currentBitmap: Bitmap?) {
        if (currentBitmap != null) {
            val imageByte = SessionData.getInstance().saveBitmapToFile(currentBitmap, applicationContext)

            var requests =
                imageByte.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            var pt: MultipartBody.Part =
                MultipartBody.Part.createFormData("file", imageByte.name, requests)
            uploader.upload(
                SdkConfig.baseUrl!!,
                SessionData.getInstance().sessionId,
                pt,
                "nfcImage"
            )
        }
    }

    companion object {
        var instanceCount = 0
    }
}
