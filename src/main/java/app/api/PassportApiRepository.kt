/*
 * Runs the three ApiClient calls on the injected dispatcher and turns each Retrofit response into
 * an ApiResult. Each mapper checks in the same order. A non-2xx status gives an ErrorResult with
 * the error body text or a localised fallback, and a missing body gives the null-body error. Only
 * HTTP 200 yields SuccessResult; any other 2xx code, such as 201, gives an ErrorResult carrying
 * the body's message.
 */
package app.api

import android.content.Context
import app.network.ApiClient
import app.passport.ApiResult
import app.passport.ErrorResult
import app.passport.SuccessResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanData
import rentabex.verify.sdk.model.UploadFileResponse
import rentabex.verify.sdk.model.VerificationResponse
import rentabex.verify.sdkNew.R
import okhttp3.MultipartBody
import retrofit2.Response

class PassportApiRepository(
    private val apiService: ApiClient,
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * The call and its mapping both run on ioDispatcher, including the read of the error body.
     */
    suspend fun uploadFile(
        token: String, appKey: String, file: MultipartBody.Part,
    ): ApiResult = withContext(ioDispatcher) {
        apiService.uploadFile(token, appKey, file).toUploadResult()
    }

    suspend fun verifyDocument(
        token: String, appKey: String, document: DocumentVerification,
    ): ApiResult = withContext(ioDispatcher) {
        apiService.verifyDocument(token, appKey, document).toVerificationResult()
    }

    suspend fun fetchScanData(
        token: String, verificationId: String, appKey: String,
    ): ApiResult = withContext(ioDispatcher) {
        apiService.getScanData(token, verificationId, appKey).toScanDataResult()
    }

    private fun Response<UploadFileResponse>.toUploadResult(): ApiResult {
        if (!isSuccessful) {
            return ErrorResult(
                message = errorBody()?.string() ?: context.getString(R.string.error_unknown)
            )
        }
        // The elvis returns early, so body is non-null from here on.
        val body = body() ?: return ErrorResult(
            message = context.getString(R.string.error_response_body_null)
        )
        return if (code() == 200) {
            SuccessResult(data = body)
        } else {
            ErrorResult(message = body.message ?: context.getString(R.string.error_unknown))
        }
    }

    private fun Response<VerificationResponse>.toVerificationResult(): ApiResult {
        if (!isSuccessful) {
            return ErrorResult(
                message = errorBody()?.string() ?: context.getString(R.string.error_unknown)
            )
        }
        val body = body() ?: return ErrorResult(
            message = context.getString(R.string.error_response_body_null)
        )
        return if (code() == 200) {
            SuccessResult(data = body)
        } else {
            ErrorResult(message = body.message ?: context.getString(R.string.error_unknown))
        }
    }

    private fun Response<ScanData>.toScanDataResult(): ApiResult {
        if (!isSuccessful) {
            return ErrorResult(
                message = errorBody()?.string() ?: context.getString(R.string.error_unknown)
            )
        }
        val body = body() ?: return ErrorResult(
            message = context.getString(R.string.error_response_body_null)
        )
        return if (code() == 200) {
            SuccessResult(data = body)
        } else {
            // Unlike the other two mappers, this passes body.message through with no fallback
            // string.
            ErrorResult(message = body.message)
        }
    }
}
