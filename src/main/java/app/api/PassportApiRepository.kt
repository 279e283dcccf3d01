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
    suspend fun uploadFile(
        clientId: String, aaCertificate: String, file: MultipartBody.Part,
    ): ApiResult = withContext(ioDispatcher) {
        apiService.uploadFile(clientId, aaCertificate, file).toUploadResult()
    }

    suspend fun verifyDocument(
        clientId: String, aaCertificate: String, document: DocumentVerification,
    ): ApiResult = withContext(ioDispatcher) {
        apiService.verifyDocument(clientId, aaCertificate, document).toVerificationResult()
    }

    suspend fun fetchScanData(
        clientId: String, sessionId: String, aaCertificate: String,
    ): ApiResult = withContext(ioDispatcher) {
        apiService.getScanData(clientId, sessionId, aaCertificate).toScanDataResult()
    }

    private fun Response<UploadFileResponse>.toUploadResult(): ApiResult {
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
            ErrorResult(message = body.message)
        }
    }
}
