/*
 * Connects caller callbacks to injected view models through their LiveData, and keeps session
 * settings in the shared SdkConfig object. initialize clears SdkConfig and any earlier observers,
 * then starts authentication; its observer reports the outcome and, on success, applies the
 * feature flags returned by the server. verify and getVerificationResult go ahead only while
 * SdkConfig.sdkStatus is INITIALIZED. Each of them replaces the single verification observer, then
 * either opens the scanning screen or asks for a stored result. submitVerification sends data
 * using the apiKey held in SdkConfig, and its result reaches whichever verification observer is
 * attached at that moment.
 */
package rentabex.verify.sdk

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import app.common.LocaleStore
import app.common.LocaleUtils
import app.passport.ApiResult
import core.AppKeyProvider
import app.passport.AppLogger
import app.passport.ErrorResult
import app.passport.LoggerFactory
import app.passport.SdkConfig
import app.passport.SuccessResult
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.AuthResponse
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.MainScreen
import rentabex.verify.sdk.utils.KoinEnvironment
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import request.AuthRequest
import app.model.AuthViewModel
import app.model.Document
import app.model.ScanDocumentViewModel
import app.model.NfcReadViewModel

internal class VerifySDKManagerImpl : KoinComponent, VerifySDKManager {

    /**
     * Makes every `by inject()` delegate below resolve from KoinEnvironment.koin. Because those
     * delegates are lazy, this exception appears on the first use of an injected property, not
     * when the manager is constructed.
     */
    override fun getKoin(): Koin {
        return KoinEnvironment.koin ?: throw IllegalStateException(
            "Koin has not been initialized. Make sure KoinEnvironment.initKoin(context) is called before using VerifySDKManager."
        )
    }

    private val authViewModel: AuthViewModel by inject()
    private val verificationViewModel: ScanDocumentViewModel by inject()
    private val scanViewModel: Document by inject()
    private val nfcReadViewModel: NfcReadViewModel by inject()
    private val context: Context by inject()

    private val logger: AppLogger = LoggerFactory.getLogger("VerifySDKManager")

    /**
     * Resets the shared SDK configuration to its defaults.
     */
    private fun resetConfig() {
        // Setting sdkStatus to NOT_INITIALIZED here makes verify and getVerificationResult reject
        // calls until the status changes again.
        SdkConfig.nfcEnabled = false
        SdkConfig.faceEnabled = false
        SdkConfig.livenessEnabled = false
        SdkConfig.ocrEnabled = false
        SdkConfig.mrzEnabled = false
        SdkConfig.showInstructions = false
        SdkConfig.documentType = DocumentType.OMAN_ID
        SdkConfig.nfcSkippable = false
        SdkConfig.retryCount = null
        SdkConfig.apiKey = null
        SdkConfig.sdkStatus = SDKStatus.NOT_INITIALIZED
        SdkConfig.extraData = null
    }

    /**
     * These references are kept so later calls can remove the exact instances they added.
     * observeForever registrations are not tied to a lifecycle and would otherwise keep firing old
     * callbacks.
     */
    private var authObserver: Observer<ApiResult?>? = null
    private var verificationObserver: Observer<ScanDocumentResult?>? = null

    /**
     * Initialize the SDK with the given credentials.
     *
     * @param sdkKey SDK key
     * @param sdkSecret SDK secret
     * @param languageType Language type
     * @param extraData Extra user data
     * @param callback Callback for SDK initialization result
     */
    override fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String,
        extraData: ExtraData?,
        callback: AuthCallback
    ) {
        // The config is cleared before authentication starts, so a failed re-initialize does not
        // keep flags from an earlier session.
        resetConfig()

        authObserver?.let {
            authViewModel.result.removeObserver(it)
        }
        verificationObserver?.let {
            verificationViewModel.resultLiveData.removeObserver(it)
        }

        authObserver = null
        verificationObserver = null

        // LiveData hands its current value to each new observer. Clearing it keeps the new
        // observers from receiving the previous session's result straight away.
        authViewModel.state.value = null
        verificationViewModel.resultLiveData.value = null
        verificationViewModel.resetArtifacts()

        scanViewModel.state.reset()
        logger.d("VerifySDKManager instance and observers have been reset.")

        logger.d("Starting initialization with SDK Keys")

        authObserver = Observer { result ->
            when (result) {
                is SuccessResult -> {
                    val response = result.data as AuthResponse?
                    logger.log("SDK initialization successful: ${response?.message}")
                    // The caller is told of success before SdkConfig.initialize runs. Code inside
                    // initializeResponse therefore still sees the reset flags.
                    callback.initializeResponse(
                        result = true,
                        message = response?.message
                    )
                    response?.data?.sdkConfig?.let { config ->
                        SdkConfig.initialize(
                            config.isNfcScanningEnabled,
                            config.isFaceMatchingEnabled,
                            config.isPassiveLivenessEnabled,
                            config.isOcrEnabled,
                            config.isMrzEnabled,
                            config.showInstructions,
                            config.isNfcSkippable,
                            config.nfcMaximumRetries ?: 0,
                            extraData
                        )
                    }
                }

                is ErrorResult -> {
                    logger.log("Initialization failed: ${result.message}")
                    SdkConfig.sdkStatus = SDKStatus.FAILED
                    callback.initializeResponse(
                        result = false,
                        message = result.message
                    )
                }

                // A null value is ignored and the callback is not invoked.
                null -> {}
            }
        }

        // With no lifecycle owner, this observer stays active until the next initialize removes
        // it.
        authViewModel.result.observeForever(authObserver!!)

        authViewModel.authenticate(AuthRequest(sdkKey, sdkSecret, null))

        LocaleStore(context).setPreferredLocale(languageType)
        LocaleUtils.setAppLocale(context, languageType)
    }

    /**
     * Perform document verification.
     *
     * @param documentType The type of document to verify
     * @param callback Callback for document verification result
     */
    override fun verify(
        documentType: DocumentType,
        callback: (ScanDocumentResult) -> Unit
    ) {
        if (SdkConfig.sdkStatus == SDKStatus.INITIALIZED) {

            logger.log("scanDocument called with DocumentType: ${documentType.displayName}")
            // The chosen type goes into SdkConfig, not into the Intent extras.
            SdkConfig.documentType = documentType

            verificationObserver?.let {
                verificationViewModel.resultLiveData.removeObserver(it)
            }
            // The same LiveData also carries GetScanResultResponse values from
            // getVerificationResult, and this observer ignores them. After the callback runs, it
            // sets either the failure or the success flag on the scan state.
            verificationObserver = Observer { result ->
                if (result is ScanDocumentResult.ScanDocumentResponse) {
                    callback(result)
                    if (!result.success) {
                        scanViewModel.state.failure.value = true
                    } else {
                        scanViewModel.state.success.value = true
                    }
                }
            }
            verificationViewModel.resultLiveData.observeForever(verificationObserver!!)

            val intent = Intent(context, MainScreen::class.java)
            // The injected context may be an application context, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            logger.log("Failed to initialize SDK")
            // The callback is called at once, with an empty verificationId and no screen launched.
            callback(
                ScanDocumentResult.ScanDocumentResponse(
                    success = false,
                    message = "Failed to initialize SDK",
                    verificationId = ""
                )
            )
        }
    }

    /**
     * Retrieve the result of a previously submitted verification.
     *
     * @param verificationId Verification ID
     * @param callback Callback for fetching verification result
     */
    override fun getVerificationResult(
        verificationId: String,
        callback: (ScanDocumentResult) -> Unit
    ) {
        // This also removes an observer that verify registered, so a pending verify callback stops
        // receiving results once a lookup begins. The value is cleared so the new observer does
        // not replay an earlier result.
        verificationObserver?.let {
            verificationViewModel.resultLiveData.removeObserver(it)
        }
        verificationViewModel.resultLiveData.value = null

        logger.log("getScanResult called with verificationId: $verificationId")
        if (SdkConfig.sdkStatus == SDKStatus.INITIALIZED) {
            // The fetch starts before the observer is attached. A value set in between is still
            // delivered, because LiveData passes its latest value to an observer when it attaches.
            verificationViewModel.fetchVerificationResult(
                SdkConfig.apiKey!!,
                AppKeyProvider.getInstance().getAppKey(),
                verificationId
            )

            verificationObserver = Observer { result ->
                if (result is ScanDocumentResult.GetScanResultResponse) {
                    callback(result)
                }
            }
            verificationViewModel.resultLiveData.observeForever(verificationObserver!!)

        } else {
            logger.log("SDK not initialized")
            callback(ScanDocumentResult.GetScanResultResponse(success = false, message = "SDK not initialized", data = null))
        }
    }

    override fun submitVerification(verification: DocumentVerification) {
        // Without an apiKey, a failure response is posted into the shared LiveData instead of
        // being returned. postValue delivers it on the main thread, to whatever observer is
        // attached then.
        val token = SdkConfig.apiKey ?: return verificationViewModel.resultLiveData.postValue(
            ScanDocumentResult.ScanDocumentResponse(success = false, message = "SDK not initialized", verificationId = "")
        )
        verificationViewModel.submitVerification(
            token = token,
            appKey = AppKeyProvider.getInstance().getAppKey(),
            verification = verification
        )
    }
}
