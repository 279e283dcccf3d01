/*
 * View model that posts the auth call's outcome, and stores the returned token in
 * SdkConfig.apiKey.
 */
package app.model

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.passport.ApiResult
import app.passport.ErrorResult
import app.passport.SdkConfig
import app.passport.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import request.AuthRequest
import rentabex.verify.sdkNew.R

/** Authenticates the SDK with the server and posts the outcome to [result]. */
class AuthViewModel(private val apiService: ApiClient, private val context: Context) : ViewModel() {

    val result = MutableLiveData<ApiResult>()

    /** The same stream as [result]. */
    val state: MutableLiveData<ApiResult> get() = result

    fun authenticate(request: AuthRequest) {
        // Runs on the IO dispatcher and dies with the view model's scope.
        viewModelScope.launch(Dispatchers.IO) {
            val outcome = try {
                val response = apiService.authenticate(request)
                val body = response.body()
                when {
                    // A non-2xx reply becomes an error carrying the raw error body, or the
                    // unknown-error string when there is no body.
                    !response.isSuccessful -> ErrorResult(
                        response.errorBody()?.string() ?: context.getString(R.string.error_unknown)
                    )
                    body == null -> ErrorResult(context.getString(R.string.error_response_body_null))
                    else -> {
                        // Success is posted even when data is null; apiKey then becomes null.
                        SdkConfig.apiKey = body.data?.token
                        SuccessResult(body)
                    }
                }
            } catch (e: Exception) {
                // Network failures and parse failures land here.
                ErrorResult(e.message ?: context.getString(R.string.error_unknown))
            }
            // postValue, because this runs off the main thread; two posts before the main thread
            // runs deliver only the last one.
            result.postValue(outcome)
        }
    }
}
