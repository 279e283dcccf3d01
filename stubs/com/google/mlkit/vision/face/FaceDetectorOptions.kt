// Stand-in for ML Kit face detection's com.google.mlkit.vision.face.FaceDetectorOptions
// (com.google.mlkit:face-detection is not served by the registry): the options FaceDetectionHelper sets.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    /** The platform detector behind FaceDetection has no such modes: the settings are taken and not kept. */
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
