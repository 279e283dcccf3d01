package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.PassportApiRepository
import app.passport.ErrorResult
import app.passport.SdkConfig
import app.passport.SessionData
import app.passport.SuccessResult
import core.AppKeyProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import rentabex.verify.sdk.model.UploadFileResponse

/** Uploads an image of the chip reading as an artifact of the verification. */
class UploadViewModel(private val repository: PassportApiRepository) : ViewModel() {
    val uploadError = MutableLiveData<String>()

    /**
     * Sends [file] to the verification server and keeps its file key under [type]. The repository's
     * client is built on `SdkConfig.baseUrl`, the address the caller passes as [baseUrl].
     */
    fun upload(baseUrl: String, sessionId: String?, file: MultipartBody.Part, type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = repository.uploadFile(SdkConfig.apiKey!!, AppKeyProvider.getInstance().getAppKey(), file)) {
                is SuccessResult -> SessionData.getInstance().saveArtifact((result.data as UploadFileResponse).data?.fileKey!!, type)
                is ErrorResult -> uploadError.postValue(result.message)
                else -> {}
            }
        }
    }
}
