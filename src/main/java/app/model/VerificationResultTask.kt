/*
 * Runs as a suspend block in a coroutine scope and asks the repository for the verification's scan
 * data. A SuccessResult becomes a successful GetScanResultResponse with the data and its message.
 * An ErrorResult becomes a failed one with its error text. Only a thrown exception is retried.
 * Whatever the outcome, it is logged and posted once to the view model's result live data.
 */
package app.model

import app.passport.ErrorResult
import app.passport.SuccessResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import rentabex.verify.sdk.model.ScanData
import rentabex.verify.sdk.model.ScanDocumentResult

/**
 * Fetches the server's stored data of a verification and posts it as a
 * [ScanDocumentResult.GetScanResultResponse]; a failed connection is tried again up to
 * the view model's retry limit.
 */
class VerificationResultTask(
    private val viewModel: ScanDocumentViewModel,
    private val token: String,
    private val appKey: String,
    private val verificationId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var attempt = 0
        while (true) {
            val response = try {
                when (val result = viewModel.scanDocumentRepository.fetchScanData(token, verificationId, appKey)) {
                    is SuccessResult -> (result.data() as ScanData?).let {
                        ScanDocumentResult.GetScanResultResponse(true, it?.message, it)
                    }
                    is ErrorResult -> ScanDocumentResult.GetScanResultResponse(false, result.errorMessage(), null)
                }
            } catch (ex: Exception) {
                // With maxRetries 3, the first two exceptions each wait retryDelayMillis and call
                // again, and the third is posted as a failure with its message; with 0 or 1 the
                // first exception is final.
                if (++attempt < viewModel.maxRetries) {
                    delay(viewModel.retryDelayMillis)
                    continue
                }
                ScanDocumentResult.GetScanResultResponse(false, ex.message, null)
            }
            viewModel.logger.log("Result of $verificationId: ${response.success}")
            viewModel.resultLiveData.postValue(response)
            return
        }
    }
}
