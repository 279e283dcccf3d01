/*
 * Retrofit suspend API of the verification server: auth, file upload, verification submit and
 * fetching a verification by id. Every call returns the raw Response, so callers check
 * isSuccessful themselves.
 */
package app.network

import okhttp3.MultipartBody
import rentabex.verify.sdk.model.AuthResponse
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanData
import rentabex.verify.sdk.model.UploadFileResponse
import rentabex.verify.sdk.model.VerificationResponse
import request.AuthRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** The verification server's API. */
interface ApiClient {
    /**
     * The only call without the Authorization and X-App-Key headers.
     */
    @POST("sdk/auth")
    suspend fun authenticate(@Body request: AuthRequest): Response<AuthResponse>

    /**
     * Multipart upload; the reply carries the file key that later goes into the artifacts.
     */
    @Multipart
    @POST("sdk/files")
    suspend fun uploadFile(
        @Header("Authorization") token: String,
        @Header("X-App-Key") appKey: String,
        @Part file: MultipartBody.Part
    ): Response<UploadFileResponse>

    @POST("sdk/verifications")
    suspend fun verifyDocument(
        @Header("Authorization") token: String,
        @Header("X-App-Key") appKey: String,
        @Body document: DocumentVerification
    ): Response<VerificationResponse>

    /**
     * The parameter order is token, id, then app key, unlike the two calls above, so positional
     * callers must follow it.
     */
    @GET("sdk/verifications/{id}")
    suspend fun getScanData(
        @Header("Authorization") token: String,
        @Path("id") verificationId: String,
        @Header("X-App-Key") appKey: String
    ): Response<ScanData>
}
