package app.model

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import app.api.MetaDataBuilder
import app.api.NfcDataBuilder
import app.passport.FetchLocationCoroutine
import app.passport.SdkConfig
import app.passport.SessionData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdkNew.R

class Document(
    val skipNfcLiveNessLiveData: ScanViewModel2,
    val skipLiveNessRepository: NfcDataBuilder,
    val context: Application,
    val scanDocumentViewModel: ScanDocumentViewModel
) : ViewModel() {
    val viewModel get() = skipNfcLiveNessLiveData
    val events get() = skipNfcLiveNessLiveData
    val session get() = skipNfcLiveNessLiveData
    val nfcDataBuilder get() = skipLiveNessRepository

    init {
        observeScanDocument()
    }

    fun setLiveNessSkipped(
        isSkipLiveNess: Boolean
    ) {
        skipNfcLiveNessLiveData.isPaused.value=isSkipLiveNess
        when {
            !isSkipLiveNess -> {
                skipNfcLiveNessLiveData.isPaused.value=false
            }
            else -> {
                skipNfcLiveNessLiveData.hasPermission.value=true
                if (SdkConfig.faceEnabled || SdkConfig.livenessEnabled) {
                    skipNfcLiveNessLiveData.isLoading.value=true
                    return
                } else {
                    skipLiveNessRepository.liveNessData.skipState.value=true
                }
            }
        }
    }


    fun submitLocation(latitude: Double, longitude: Double) {
        val skipStatus = DocumentCallbacks(this)
        val hasResponded = Ref.BooleanRef().apply { element = true }
        val isPassport = skipNfcLiveNessLiveData.statusText.value!!.equals(
            context.getString(R.string.e_passport),
            ignoreCase = true
        )
        val metaDataReadyCallback = SubmitVerificationAction(
            document = this,
            documentType = if (isPassport) 2 else 1,
            positionFacingOut = hasResponded,
            callbacks = skipStatus
        )

        val session = SessionData.formatter.getInstance()
        val metaDataBuilder = MetaDataBuilder(
            latti = latitude,
            longg = longitude,
            onMetaData = metaDataReadyCallback
        )
        CoroutineScope(Dispatchers.IO).launch {
            FetchLocationCoroutine(
                repository = session,
                block = metaDataBuilder
            ).fetch()
        }
    }

    override fun onCleared() {
        super.onCleared()
        skipNfcLiveNessLiveData.reset()
    }

    private fun observeScanDocument() {
        scanDocumentViewModel.resultLiveData.observeForever(ObserverFunctionAdapter(ScanResultObserver(this)))
        scanDocumentViewModel.resultLiveData.observeForever { resultLiveData: ScanDocumentResult? ->
            if (resultLiveData is ResultState<*>) {
                when (resultLiveData) {
                    is Loading -> {
                    }
                    is SuccessDocumentScan -> {
                        with(resultLiveData.scanDocument) {
                            SessionData.customerVerificationSession?.let { es ->
                                es.verificationCaseId = verificationCaseId
                                es.shouldSelfUpload = shouldSelfUpload
                                es.idImage = idVerificationImage
                                es.passportImage = passportVerificationImage
                            }
                        }
                    }
                    else -> {
                        val error =
                            (resultLiveData as? Error)?.exception
                        Log.e(context.getString(R.string.error), error?.message ?: "")
                    }
                }
            }
        }
    }
}
