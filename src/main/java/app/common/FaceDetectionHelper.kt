/*
 * Runs ML Kit face detection on a bitmap asynchronously and reports through one callback. On
 * success, FaceCropFunction crops the first face; a failed task or a setup exception yields null
 * instead. The detector is closed once the task completes, either way.
 */
package app.common

import android.graphics.Bitmap
import android.util.Log
import app.model.FaceDetectionCallback
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

object FaceDetectionHelper {
    fun detectFaces(idCardBitmap: Bitmap, onComplete: FaceDetectionCallback) {
        try {
            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .build()

            // A new detector is created on every call, so closing it in the complete listener
            // releases only this one.
            val detector = FaceDetection.getClient(options)
            // Rotation 0 means the bitmap is taken as already upright.
            val image = InputImage.fromBitmap(idCardBitmap, 0)

            val cropFunction = FaceCropFunction(idCardBitmap, onComplete)
            detector.process(image)
                .addOnSuccessListener { invokeCallback(cropFunction, it) }
                .addOnFailureListener { e -> onFaceDetectionFailure(onComplete, e) }
                .addOnCompleteListener { detector.close() }

        } catch (e: Exception) {
            Log.e("FaceDetection", "Error processing image", e)
            onComplete(null)
        }
    }

    private fun onFaceDetectionFailure(onComplete: FaceDetectionCallback, e: Exception) {
        Log.e("FaceDetection", "Face detection failed", e)
        onComplete(null)
    }

    private fun invokeCallback(cropFunction: FaceCropFunction, result: Any?) {
        cropFunction(result)
    }
}
