// Stand-in for ML Kit face detection's com.google.mlkit.vision.face.FaceDetection and FaceDetector
// (not served by the registry). Detection is done by the platform's android.media.FaceDetector on a
// worker thread; results reach the Task's listeners as ML Kit's do.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

object FaceDetection {
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> =
        Tasks.call(executor) { detect(image.bitmapInternal ?: error("bitmap input only")) }

    /** The platform detector is made per call: a client holds nothing to release. */
    fun close() {}

    private fun detect(bitmap: Bitmap): List<Face> {
        // The platform detector takes RGB_565 images of even width
        val width = bitmap.width - bitmap.width % 2
        val input = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.height).copy(Bitmap.Config.RGB_565, false)
        val found = arrayOfNulls<android.media.FaceDetector.Face>(MAX_FACES)
        val count = android.media.FaceDetector(width, bitmap.height, MAX_FACES).findFaces(input, found)
        return found.take(count).filterNotNull().map { face ->
            val mid = PointF().also { face.getMidPoint(it) }
            // A face is about two eye distances wide and two and a half high
            val half = face.eyesDistance()
            Rect((mid.x - half).toInt(), (mid.y - half * 1.2f).toInt(), (mid.x + half).toInt(), (mid.y + half * 1.3f).toInt())
        }.map { Face(it) }
    }

    private companion object {
        /**
         * ML Kit reports every face it finds, but with this limit the stub reports at most one.
         */
        const val MAX_FACES = 1
        val executor = Executors.newSingleThreadExecutor()
    }
}
