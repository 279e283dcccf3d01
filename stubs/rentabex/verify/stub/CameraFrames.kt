// Stand-in for the camera sensor under Robolectric. CameraX binds to Robolectric's cameras
// (ShadowCameraManager), but no frame ever reaches an ImageAnalysis there. This hands a picture,
// as the YUV_420_888 frame a camera delivers, to the analysis use case's own pipeline, which
// rotates it and runs the analyzer the app set, on the executor the app gave. ImageCapture takes no
// picture there either: [CameraFrames.picture] is the image a capture hands to its callback.
package rentabex.verify.stub

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.view.Surface
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.TagBundle
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object CameraFrames {
    /** Delivers [picture] (sensor orientation) as one frame of [analysis], which must be bound. */
    fun deliver(analysis: ImageAnalysis, picture: Bitmap) {
        val field = ImageAnalysis::class.java.getDeclaredField("mImageAnalysisAbstractAnalyzer")
        field.isAccessible = true
        (field.get(analysis) as ImageReaderProxy.OnImageAvailableListener).onImageAvailable(OneFrameReader(YuvFrame(picture)))
    }

    /** [picture] as the image a capture hands to its callback. */
    fun picture(picture: Bitmap): ImageProxy = FrameProxy(YuvFrame(picture))
}

/** A YUV_420_888 frame made from a bitmap (BT.601), with separate U and V planes. */
private class YuvFrame(picture: Bitmap) : Image() {
    private val width = picture.width - picture.width % 2
    private val height = picture.height - picture.height % 2
    private val planes: Array<Plane>

    init {
        mIsImageValid = true
        val y = ByteBuffer.allocate(width * height)
        val u = ByteBuffer.allocate(width * height / 4)
        val v = ByteBuffer.allocate(width * height / 4)
        for (row in 0 until height) for (col in 0 until width) {
            val c = picture.getPixel(col, row)
            val (r, g, b) = Triple(Color.red(c), Color.green(c), Color.blue(c))
            y.put((0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte())
            if (row % 2 == 0 && col % 2 == 0) {
                u.put((-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte())
                v.put((0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte())
            }
        }
        planes = arrayOf(YuvPlane(y, width), YuvPlane(u, width / 2), YuvPlane(v, width / 2))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {
        mIsImageValid = false
    }

    private class YuvPlane(private val data: ByteBuffer, private val rowStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = data.duplicate().apply { rewind() }
    }
}

/** The frame as CameraX's ImageProxy. */
private class FrameProxy(private val frame: YuvFrame) : ImageProxy {
    private var crop = Rect(0, 0, frame.width, frame.height)
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, 0, Matrix(), 0)

    override fun close() = frame.close()
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) {
        crop = rect ?: Rect(0, 0, frame.width, frame.height)
    }
    override fun getFormat() = frame.format
    override fun getHeight() = frame.height
    override fun getWidth() = frame.width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = frame.planes.map { plane ->
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = plane.rowStride
            override fun getPixelStride() = plane.pixelStride
            override fun getBuffer(): ByteBuffer = plane.buffer
        }
    }.toTypedArray()
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image = frame
}

/** An image reader holding one frame, as the analysis pipeline reads frames. */
private class OneFrameReader(frame: YuvFrame) : ImageReaderProxy {
    private var next: ImageProxy? = FrameProxy(frame)

    override fun acquireLatestImage() = next.also { next = null }
    override fun acquireNextImage() = acquireLatestImage()
    override fun close() {}
    override fun getHeight() = next?.height ?: 0
    override fun getWidth() = next?.width ?: 0
    override fun getImageFormat() = ImageFormat.YUV_420_888
    override fun getMaxImages() = 1
    override fun getSurface(): Surface? = null
    override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {}
    override fun clearOnImageAvailableListener() {}
}
