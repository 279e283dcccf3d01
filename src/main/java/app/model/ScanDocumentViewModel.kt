package app.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.PassportApiRepository
import app.passport.AppLogger
import app.passport.ArtifactType
import app.passport.ErrorResult
import app.passport.LoggerFactory
import app.passport.SdkConfig
import app.passport.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.VerificationResponse
import okhttp3.MultipartBody
import java.util.Collections
import java.util.LinkedHashSet

/**
 * ViewModel responsible for managing document scanning and verification.
 *
 * This class handles:
 * - Uploading artifacts like documents and liveness data.
 * - Tracking the required and uploaded artifacts.
 * - Starting and submitting the document verification.
 * - Posting results back to the UI via a LiveData stream.
 *
 * @param scanDocumentRepository Repository used to interact with the Passport API.
 */
class ScanDocumentViewModel(internal val scanDocumentRepository: PassportApiRepository) : ViewModel() {

    /** Observable result used to notify the UI. */
    val resultLiveData = MutableLiveData<ScanDocumentResult>()

    /** Flag read and set by the launched background tasks. */
    internal var busy: Boolean = false

    /**
     * Maximum number of retry attempts.
     */
    internal val maxRetries = 10

    /**
     * Duration to wait between retry attempts (in milliseconds).
     */
    internal val retryDelayMillis = 1_000L

    internal val logger: AppLogger = LoggerFactory.getLogger("ScanDocumentViewModel")

    /**
     * Uploads an artifact (e.g., document, photo, or liveness data) to the backend.
     *
     * @param token The token sent with the request.
     * @param appKey The application key used for authentication.
     * @param filePart The file to be uploaded, wrapped as a [MultipartBody.Part].
     * @param artifactType The type of artifact (must match one of the [ArtifactType] constants).
     */
    fun uploadArtifact(
        token: String,
        appKey: String,
        filePart: MultipartBody.Part,
        artifactType: String
    ) {

        // The task gets this view model and runs in viewModelScope, so it is cancelled when the
        // view model is cleared.
        viewModelScope.launch(
            Dispatchers.IO,
            block = ArtifactUploadTask(artifactType, this@ScanDocumentViewModel, token, appKey, filePart)
        )
    }

    /**
     * Clears the uploaded artifact list and recalculates the required list.
     * Useful when starting a new verification session or resetting state.
     */
    fun resetArtifacts() {
        // The set lives in the companion object, so this clears uploads for every instance in the
        // process, not just this one.
        synchronized(uploadedArtifacts) {
            uploadedArtifacts.clear()
        }
        // The required list is read from SdkConfig only here and in init, so later config changes
        // apply only after a reset.
        updateRequiredArtifacts()
        logger.log("Artifacts reset. Required: $requiredArtifacts, Uploaded: $uploadedArtifacts")
    }

    /**
     * Starts the verification task for the given verification session on the IO dispatcher.
     *
     * @param token The token sent with the request.
     * @param appKey The application key used for authentication.
     * @param verificationId The unique identifier for the verification session.
     */
    fun fetchVerificationResult(
        token: String,
        appKey: String,
        verificationId: String
    ) {
        // Same pattern as uploads: runs on IO, and the task reports back through this view model.
        viewModelScope.launch(
            Dispatchers.IO,
            block = VerificationResultTask(this@ScanDocumentViewModel, token, appKey, verificationId)
        )
    }

    private fun updateRequiredArtifacts() {
            // Locks the set's own monitor, the same lock its synchronized wrapper uses, so clear
            // and addAll appear as one step to code that also locks the set.
            synchronized(requiredArtifacts){
                requiredArtifacts.clear()
                // Built in insertion order: FRONT, BACK for anything but a passport, FACE, OCR,
                // LIVENESS_VIDEO, LIVENESS_FRAME.
                val artifacts: MutableList<String> = mutableListOf()
                if (SdkConfig.ocrEnabled || SdkConfig.showInstructions) {
                    artifacts += ArtifactType.FRONT.value()
                    if (SdkConfig.documentType != DocumentType.Passport) artifacts += ArtifactType.BACK.value()
                    artifacts += ArtifactType.FACE.value()
                }
                // nfcSkippable is nullable, and null counts as not skippable, so OCR is required
                // unless the flag is exactly true.
                if (SdkConfig.mrzEnabled && SdkConfig.nfcSkippable != true) {
                    artifacts += ArtifactType.OCR.value()
                }
                // Liveness-related
                if (SdkConfig.faceEnabled || SdkConfig.livenessEnabled) {
                    artifacts += ArtifactType.LIVENESS_VIDEO.value()
                    artifacts += ArtifactType.LIVENESS_FRAME.value()
                }

                requiredArtifacts.addAll(artifacts)
            }
            logger.log("Required artifacts updated: $requiredArtifacts")

    }

    private fun logCurrentState() {
        logger.log("Current state - Required: $requiredArtifacts, Uploaded: $uploadedArtifacts")
    }

    companion object {
        /**
         * Shared across instances. Single calls are thread-safe; iteration and compound steps need
         * synchronized on the set. Iteration follows insertion order, and duplicates are dropped.
         */
        val uploadedArtifacts = Collections.synchronizedSet(LinkedHashSet<String>())
        val requiredArtifacts = Collections.synchronizedSet(LinkedHashSet<String>())

    }

    /**
     * Sends the verification to the server on the IO dispatcher; the outcome reaches [resultLiveData].
     */
    fun submitVerification(token: String, appKey: String, verification: DocumentVerification) {
        // Runs off the main thread, so results go out through postValue.
        viewModelScope.launch(Dispatchers.IO) {
            submitVerificationRequest(token, appKey, verification)
        }
    }

    /**
     * Submits the document verification and posts the outcome to [resultLiveData].
     */
    private suspend fun submitVerificationRequest(
        token: String,
        appKey: String,
        documentVerification: DocumentVerification
    ) {
        try {
            when (val result = scanDocumentRepository.verifyDocument(token, appKey, documentVerification)) {
                is SuccessResult -> {
                    // A null payload falls to the failure branch. A payload of another type throws
                    // ClassCastException, which the catch below turns into a failed response.
                    val response = result.data() as VerificationResponse?
                    if (response?.data?.verificationId != null) {
                        logger.log("SubmitVerification successful for ${response.data.verificationId}: ${response.message}")
                        resultLiveData.postValue(
                            ScanDocumentResult.ScanDocumentResponse(
                                success = true,
                                message = response.message ?: "Verification submitted successfully",
                                verificationId = response.data.verificationId

                            )
                        )
                    }
                    else {
                        logger.log("SubmitVerification failed: ${result.errorMessage()}")
                        // Failed responses always carry an empty verificationId.
                        resultLiveData.postValue(
                            ScanDocumentResult.ScanDocumentResponse(
                                success = false,
                                message = response?.message
                                    ?: "Verification submission failed", verificationId = ""

                            )
                        )
                    }
                }

                is ErrorResult -> {
                    logger.log("SubmitVerification failed: ${result.errorMessage()}")
                    resultLiveData.postValue(
                        ScanDocumentResult.ScanDocumentResponse(
                            success = false,
                            message = result.errorMessage()
                                ?: "Unexpected error occurred", verificationId = ""

                        )
                    )
                }
            }
        }catch (ex: Exception) {
            // Any exception becomes a failed response with its message, or the fallback text when
            // there is none.
            logger.log("SubmitVerification failed with exception: ${ex.message}")
            resultLiveData.postValue(
                ScanDocumentResult.ScanDocumentResponse(
                    success = false,
                    message = ex.message ?: "Unexpected error occurred", verificationId = ""

                )
            )
        }
    }


    /**
     * Declared last because initializers run in declaration order; logger must already be set when
     * updateRequiredArtifacts logs.
     */
    init {
        updateRequiredArtifacts()
    }
}
