/*
 * A ViewModel that drives the document submission step through a shared SubmissionState. From
 * construction it listens to the scan-document results and copies a successful scan's case id,
 * upload flag and images into the current verification session. setLiveNessSkipped turns a skip
 * choice into the pause, permission, loading and NFC-skip flags. submitLocation chains a
 * SubmitVerificationAction into a MetaDataBuilder carrying the coordinates, then runs an IP
 * address fetch with that builder on the IO dispatcher. Clearing the ViewModel resets the shared
 * state.
 */
package app.model

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import app.api.MetaDataBuilder
import app.api.NfcDataBuilder
import app.passport.FetchIpAddressesCoroutine
import app.passport.SdkConfig
import app.passport.SessionData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdkNew.R

class Document(
    val state: SubmissionState,
    val nfcDataBuilder: NfcDataBuilder,
    val context: Application,
    val scanDocumentViewModel: ScanDocumentViewModel
) : ViewModel() {
    /**
     * Observers are registered at construction, so a result already held by the LiveData is
     * delivered straight away.
     */
    init {
        observeScanDocument()
    }

    fun setLiveNessSkipped(
        isSkipLiveNess: Boolean
    ) {
        // isPaused always ends up equal to the argument; the false branch sets it to false again.
        state.isPaused.value=isSkipLiveNess
        when {
            !isSkipLiveNess -> {
                state.isPaused.value=false
            }
            else -> {
                state.hasPermission.value=true
                // With face or liveness checks still to run, it signals loading and returns before
                // the NFC builder's skipState is touched; only with both disabled is skipState
                // set.
                if (SdkConfig.faceEnabled || SdkConfig.livenessEnabled) {
                    state.isLoading.value=true
                    return
                } else {
                    nfcDataBuilder.state.skipState.value=true
                }
            }
        }
    }


    fun submitLocation(latitude: Double, longitude: Double) {
        val skipStatus = DocumentCallbacks(this)
        // A mutable flag passed by reference to the action, starting at true.
        val hasResponded = Ref.BooleanRef().apply { element = true }
        // statusText must be set: the !! throws on null; the match against the e_passport string
        // ignores case.
        val isPassport = state.statusText.value!!.equals(
            context.getString(R.string.e_passport),
            ignoreCase = true
        )
        // The action gets document type 2 for a passport and 1 for any other status text.
        val metaDataReadyCallback = SubmitVerificationAction(
            document = this,
            documentType = if (isPassport) 2 else 1,
            positionFacingOut = hasResponded,
            callbacks = skipStatus
        )

        val session = SessionData.holder.getInstance()
        val metaDataBuilder = MetaDataBuilder(
            latitude = latitude,
            longitude = longitude,
            onMetaData = metaDataReadyCallback
        )
        // The scope is new and not tied to this ViewModel, so onCleared does not cancel the fetch.
        CoroutineScope(Dispatchers.IO).launch {
            FetchIpAddressesCoroutine(
                session = session,
                block = metaDataBuilder
            ).fetch()
        }
    }

    override fun onCleared() {
        super.onCleared()
        state.reset()
    }

    private fun observeScanDocument() {
        scanDocumentViewModel.resultLiveData.observeForever(ObserverFunctionAdapter(ScanResultObserver(this)))
        // The second observer handles scan outcomes; values that are not a ResultState are
        // ignored.
        scanDocumentViewModel.resultLiveData.observeForever { resultLiveData: ScanDocumentResult? ->
            if (resultLiveData is ResultState<*>) {
                when (resultLiveData) {
                    is Loading -> {
                    }
                    is SuccessDocumentScan -> {
                        // Fields are copied only when a customer verification session exists; with
                        // none, the result is dropped.
                        with(resultLiveData.scanDocument) {
                            SessionData.customerVerificationSession?.let { session ->
                                session.verificationCaseId = verificationCaseId
                                session.shouldSelfUpload = shouldSelfUpload
                                session.idImage = idVerificationImage
                                session.passportImage = passportVerificationImage
                            }
                        }
                    }
                    else -> {
                        // Any other state is logged; if it is not an Error, or has no exception
                        // message, an empty message is logged.
                        val error =
                            (resultLiveData as? Error)?.exception
                        Log.e(context.getString(R.string.error), error?.message ?: "")
                    }
                }
            }
        }
    }
}
