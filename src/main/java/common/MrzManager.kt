package common

import android.app.Activity
import app.common.DisplayUtils
import app.common.LocaleStore
import app.databinding.ActivityWaitingForNfcBinding
import app.model.NfcReadViewModel
import app.passport.SdkConfig
import app.passport.PageScanner
import viewmodel.UploadViewModel

/**
 * Prepares the chip reading screen: hands the scanned MRZ (document number, birth and expiry
 * dates, as the MRZ parsers leave them in PageScanner) to the reader's state, starts a fresh
 * reading and lays out the header.
 */
class MrzManager(
    private val dimens: DisplayUtils,
    private val binding: ActivityWaitingForNfcBinding,
    activity: Activity,
    private val storage: LocaleStore,
    private val viewModel: NfcReadViewModel,
    private val uploader: UploadViewModel,
) {
    /**
     * Copies the scanned MRZ into the reader's state and clears the previous reading's outcome, so
     * a reopened screen starts with no progress and no error.
     */
    fun setup() {
        val scanned = PageScanner.instance
        val state = viewModel.getScanState()
        state.documentNumber.value = scanned.documentNumber
        state.birthDate.value = scanned.birthDate
        state.expiryDate.value = scanned.expiryDate
        // A retry count missing from the config becomes 0 rather than leaving the state null.
        state.maxRetries.value = SdkConfig.retryCount ?: 0
        state.isReadCompleted.value = false
        state.progress.value = 0
        state.error.value = null
        state.readEnabled.value = true
        uploader.uploadError.value = null

        val padding = dimens.dimenToPx(16)
        binding.layoutHeader.root.setPadding(padding, padding, padding, padding)
        // Only the Arabic locale mirrors the back arrow; the match ignores case, so "AR" counts
        // too.
        if (storage.getPreferredLocale().equals("ar", ignoreCase = true)) {
            binding.layoutHeader.btnBack.rotation = 180f
        }
        binding.txtSkip.setPadding(padding, padding, padding, padding)
    }
}
