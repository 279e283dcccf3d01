/*
 * Coordinates document scanning on the camera screen, keeping all its observable state in one
 * CameraViewModel exposed under several names. recognizeText sends a frame to ML Kit; the success
 * result goes through TextResultHandler into processRecognizedText, which routes it to the
 * passport scanner or the ID card parser, while failure and completion toggle the loading and
 * camera-ready flags. scanDocument takes the captured image from the session, uploads it as a
 * passport or ID artifact, and runs face detection with NfcNavigator as the callback that moves
 * the flow on. uploadImage writes a bitmap to a cache file and sends it as a multipart part. The
 * camera provider LiveData is created lazily on first request.
 */
package app.model

import android.app.Application
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.CameraMrzScanner
import app.api.MrzTextParser
import app.common.FaceDetectionHelper
import app.passport.ArtifactType
import app.passport.SdkConfig
import app.passport.SessionData
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import rentabex.verify.sdkNew.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ScanViewModel(
    val cameraXLiveData: CameraViewModel,
    val textRecognizer: TextRecognizer,
    val app: Application,
    val idCardParser: MrzTextParser,
    val passportScanner: CameraMrzScanner,
    val scanDocumentViewModel: ScanDocumentViewModel
) : ViewModel() {
    /**
     * Stays null until getCameraProviderLiveData is first called; onCameraProviderReady relies on
     * it being set by then.
     */
    private var cameraProviderLiveData: MutableLiveData<ProcessCameraProvider>? = null

    // The scan state under the names the camera screen reads it by
    val cameraViewModel: CameraViewModel get() = cameraXLiveData
    val state: CameraViewModel get() = cameraXLiveData
    val documentData: CameraViewModel get() = cameraXLiveData
    fun guidance(): CameraViewModel = cameraXLiveData
    fun scanState(): CameraViewModel = cameraXLiveData
    fun startTime(): Long = cameraXLiveData.startTime()

    /**
     * Registers a forever observer whose callback does nothing.
     */
    init {
        observeSelectedDocument()
    }

    companion object {
        fun <T> invokeCallback(function: (T) -> Unit, value: T) = function(value)

        fun onRecognitionFailed(vm: ScanViewModel, exception: Exception) {
            vm.cameraXLiveData.loading.value = false
        }

        /**
         * The camera is marked ready only when loading is exactly false; true or null leaves
         * cameraReady unchanged.
         */
        fun onTaskComplete(vm: ScanViewModel, task: Task<*>) {
            if (vm.cameraXLiveData.loading.value == false) {
                vm.cameraXLiveData.cameraReady.value = true
            }
        }

        fun onCameraProviderReady(vm: ScanViewModel, future: ListenableFuture<ProcessCameraProvider>) {
            try {
                // The listener runs after the future completes, so get() does not block; on
                // failure the stack trace is printed and the LiveData stays empty.
                vm.cameraProviderLiveData!!.value = future.get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun processRecognizedText(vm: ScanViewModel, text: String) {
            try {
                // Trailing empty lines are dropped: "A\nB\n\n" gives ["A", "B"].
                val lines = text.split(Regex("\n"))
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                // A null selected document throws here and is caught below, clearing loading. A
                // passport goes to the passport scanner; otherwise isTextMode exactly false runs
                // document-type detection on the whole text, and true or null parses line by line.
                if (vm.cameraXLiveData.selectedDocument.value!!.equals(
                        vm.app.getString(R.string.e_passport), ignoreCase = true)) {

                    vm.passportScanner.applyScanResult()
                } else if (vm.cameraXLiveData.isTextMode.value == false) {
                    vm.idCardParser.detectDocumentType(text)
                } else {
                    vm.idCardParser.parseLines(lines)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                vm.cameraXLiveData.loading.value = false
            }
        }

        fun currentTimestamp(): String {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date())
        }
    }

    /**
     * Stores the choice and sets the top and bottom guidance text, comparing with the passport
     * name case-insensitively.
     */
    fun setSelectedDocument(
        selectedDoc: String,
        resources: Resources
    ) {
        cameraXLiveData.selectedDocument.value = selectedDoc

        when (selectedDoc.equals(resources.getString(R.string.e_passport), ignoreCase = true)) {
            true -> {
                cameraXLiveData.status.value = resources.getString(R.string.scan_passport_top_text)
                cameraXLiveData.bottomText.value = resources.getString(R.string.scan_passport_bottom)
            }
            else -> {
                cameraXLiveData.status.value = resources.getString(R.string.scan_id_top_text)
                cameraXLiveData.bottomText.value = resources.getString(R.string.scan_id_bottom)
            }
        }
    }

    fun recognizeText(bitmap: Bitmap?) {
        // Throws on a null bitmap; the frame is passed with zero rotation.
        val image = InputImage.fromBitmap(bitmap!!, 0)
        val handler = TextResultHandler(this)

        textRecognizer.process(image)
            .addOnSuccessListener { invokeCallback(handler, it) }
            .addOnFailureListener { onRecognitionFailed(this, it) }
            .addOnCompleteListener { onTaskComplete(this, it) }
    }

    fun scanDocument() {
        cameraXLiveData.processing.value = true
        val session = SessionData.holder.getInstance()
        session.selectedDocument = cameraXLiveData.selectedDocument.value

        val docBytes = session.capturedImage
        // decodeByteArray gives null when the bytes do not decode to an image, which skips both
        // the passport upload and face detection.
        val docBitmap: Bitmap? = BitmapFactory.decodeByteArray(docBytes, 0, docBytes?.size ?: 0)

        val selectedDoc = session.selectedDocument

        // A null selected document does not match, so it takes the ID branch. Passports upload the
        // captured image; ID cards upload the separate idImageBytes.
        when (selectedDoc.equals(app.resources.getString(R.string.e_passport), ignoreCase = true)) {
            true -> {
                docBitmap?.let { uploadImage(bitmap = it, artifactType = ArtifactType.PASSPORT_IMAGE) }
            }
            else -> {
                val idBytes = session.idImageBytes
                val idBitmap: Bitmap? = BitmapFactory.decodeByteArray(idBytes, 0, idBytes?.size ?: 0)
                idBitmap?.let {
                    uploadImage(bitmap = it, artifactType = ArtifactType.ID_CARD_IMAGE)
                }
            }
        }



        // Face detection runs only on a decoded captured image; NfcNavigator is the callback and
        // face_not_found is passed as the placeholder. If the image did not decode, this method
        // starts no navigation.
        if (docBitmap != null) {
            val nfcNavigator = NfcNavigator(this)
            val placeholderBitmap = BitmapFactory.decodeResource(app.resources, R.drawable.face_not_found)
            FaceDetectionHelper.detectFaces(
                idCardBitmap = docBitmap,
                onComplete = FaceDetectionCallback(
                    placeholderBitmap = placeholderBitmap,
                    scanCallback = nfcNavigator
                )
            )
        }
    }

    /**
     * The bitmap and SdkConfig.apiKey must be non-null, or !! throws. The cached file is sent as
     * form field "file" under its own name, tagged with the artifact type's key.
     */
    fun uploadImage(bitmap: Bitmap?, artifactType: ArtifactType) {
        SessionData.holder.getInstance()
        val file = SessionData.saveBitmapToCache(bitmap!!, app)

        val body = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())

        val part = MultipartBody.Part.createFormData(
            "file", file.name, body
        )

        scanDocumentViewModel.uploadArtifact(token = SdkConfig.apiKey!!, appKey = SessionData.appKey, filePart = part, artifactType = artifactType.key)
    }

    /**
     * Only the first call creates the LiveData and requests the provider; later calls return the
     * same instance. Its value arrives on the main executor once the future completes.
     */
    fun getCameraProviderLiveData(): MutableLiveData<ProcessCameraProvider> {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = MutableLiveData<ProcessCameraProvider>()
            val future = ProcessCameraProvider.getInstance(app)
            future.addListener(
                { onCameraProviderReady(this, future) },
                ContextCompat.getMainExecutor(app)
            )
        }
        return cameraProviderLiveData!!
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the shared camera state when the ViewModel is cleared.
        cameraXLiveData.release()
    }

    private fun observeSelectedDocument() {
        val callback: (Any?) -> Unit = { }
        scanDocumentViewModel.resultLiveData.observeForever(LiveDataFunctionObserver(callback))
    }
}
