/*
 * Uploads one multipart file through the repository and turns the reply into a FileKeyResult or an
 * Error. It marks the view model busy for the duration, records each successful type in the shared
 * uploadedArtifacts and logs the outcome. The result is then set on the main thread.
 */
package app.model

import app.passport.ErrorResult
import app.passport.SuccessResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.UploadFileResponse

/**
 * Uploads one artifact and hands its file key on as a [ScanDocumentResult.FileKeyResult]
 * (or a [ScanDocumentResult.Error]). Results are set on the main thread so that
 * uploads finishing together are each delivered.
 */
class ArtifactUploadTask(
    private val artifactType: String,
    private val viewModel: ScanDocumentViewModel,
    private val token: String,
    private val appKey: String,
    private val filePart: MultipartBody.Part
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // busy is reset below on every path, because the catch turns any exception into an Error
        // instead of leaving.
        viewModel.busy = true
        val outcome = try {
            // A success without a file key still counts as an Error, named with the artifact type.
            when (val result = viewModel.scanDocumentRepository.uploadFile(token, appKey, filePart)) {
                is SuccessResult -> (result.data() as UploadFileResponse?)?.data?.fileKey
                    ?.let { ScanDocumentResult.FileKeyResult(artifactType, it) }
                    ?: ScanDocumentResult.Error("No file key for $artifactType")
                is ErrorResult -> ScanDocumentResult.Error(result.errorMessage())
            }
        } catch (ex: Exception) {
            ScanDocumentResult.Error(ex.message)
        }
        if (outcome is ScanDocumentResult.FileKeyResult) {
            // uploadedArtifacts lives on the companion, so it is shared by every view model and
            // task.
            ScanDocumentViewModel.uploadedArtifacts.add(artifactType)
        }
        viewModel.logger.log("Upload of $artifactType: $outcome")
        viewModel.busy = false
        // setValue is legal only on the main thread, and unlike postValue it does not merge values
        // set close together.
        withContext(Dispatchers.Main) {
            viewModel.resultLiveData.value = outcome
        }
    }
}
