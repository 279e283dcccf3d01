package rentabex.verify.sdk.ui

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import rentabex.verify.sdkNew.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraProbeTest {
    @Test
    fun probe() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        MlKitContext.initializeIfNeeded(context, listOf(com.google.mlkit.common.internal.CommonComponentRegistrar(), com.google.mlkit.vision.common.internal.VisionCommonRegistrar(), com.google.mlkit.vision.text.internal.TextRegistrar()))
        val cm = context.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            val sc = shadowOf(chars)
            sc.set(CameraCharacteristics.LENS_FACING, facing)
            sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .apply { for (f in listOf(0x21, 0x22, 0x23)) for (sz in listOf(Size(1280, 720), Size(640, 480), Size(320, 240))) addOutputSize(f, sz) }.build())
            shadowOf(cm).addCamera(id, chars)
        }
        val plain = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        println("PROBE plain=" + runCatching { plain.display }.toString())
        val plain2 = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        println("PROBE plain2=" + runCatching { plain2.display }.toString())
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(CameraXLiveActivity::class.java,
            Intent(context, CameraXLiveActivity::class.java).putExtra(context.getString(R.string.doc_key), "Oman ID"))
        var base: android.content.Context = controller.get()
        while (base is android.content.ContextWrapper) base = base.baseContext
        println("PROBE base=" + base.javaClass)
        org.robolectric.util.ReflectionHelpers.setField(base, "mContextType", 2)
        controller.setup()
        val activity = controller.get()
        println("PROBE display=" + runCatching { activity.display })
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        println("PROBE provider=" + activity.cameraOverlayManager.cameraProvider)
        println("PROBE latest=" + activity.cameraOverlayManager.latestImage)
        val ia = org.robolectric.util.ReflectionHelpers.getField<Any>(activity.cameraOverlayManager, "imageAnalysis")
        println("PROBE ia=" + ia + " bound=" + activity.cameraOverlayManager.cameraProvider?.isBound(ia as androidx.camera.core.UseCase))
        println("PROBE analyzer=" + org.robolectric.util.ReflectionHelpers.getField<Any>(ia, "mImageAnalysisAbstractAnalyzer"))
    }
}
