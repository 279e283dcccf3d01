package rentabex.verify.sdk.ui

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.widget.CheckBox
import androidx.camera.core.CameraSelector
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import org.robolectric.shadows.ShadowLooper
import rentabex.verify.sdkNew.R

@RunWith(RobolectricTestRunner::class)
class CameraXLiveActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun initMlKit() {
        // Robolectric does not run ML Kit's init provider
        MlKitContext.initializeIfNeeded(context)
    }

    private fun start(document: String) = Robolectric.buildActivity(
        CameraXLiveActivity::class.java,
        Intent(context, CameraXLiveActivity::class.java).putExtra(context.getString(R.string.doc_key), document)
    ).setup().get()

    @Test
    fun startsWithTheDocumentOfTheExtra() {
        val activity = start(context.getString(R.string.e_passport))
        assertEquals(context.getString(R.string.e_passport),
            activity.cameraOverlayManager.viewModel.cameraViewModel.selectedDocument.value)
    }

    @Test
    fun backAsksAndExitFinishes() {
        val activity = start(context.getString(R.string.e_passport))
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.back_dialog_header),
            dialog.findViewById<TextView>(R.id.header_text).text.toString())
        dialog.findViewById<TextView>(R.id.exit_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backDialogCancelStays() {
        val activity = start(context.getString(R.string.e_passport))
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.cancel_button).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun grantedCameraIsBoundAndFlipTurnsToTheFrontCamera() {
        addCameras()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(CameraXLiveActivity::class.java,
            Intent(context, CameraXLiveActivity::class.java).putExtra(context.getString(R.string.doc_key), "Oman ID"))
        // Robolectric gives activities the application's context, which has no display; CameraX reads its rotation
        var base: Context = controller.get()
        while (base is ContextWrapper) base = base.baseContext
        ReflectionHelpers.setField(base, "mContextType", 2 /* ContextImpl.CONTEXT_TYPE_ACTIVITY */)
        val camera = controller.setup().get().cameraOverlayManager
        try {
            // the camera provider completes on CameraX's threads while the main looper runs in steps
            repeat(100) {
                if (camera.cameraProvider == null) {
                    Thread.sleep(50)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
            }
            assertNotNull(camera.cameraProvider)
            assertEquals(CameraSelector.LENS_FACING_BACK, camera.lensFacing)

            camera.onCheckedChanged(CheckBox(context), true)

            assertEquals(CameraSelector.LENS_FACING_FRONT, camera.lensFacing)
        } finally {
            // the provider is one per process: leave none for the next test
            camera.cameraProvider?.shutdownAsync()
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        }
    }

    /** A back and a front camera as CameraX reads them (HAL formats of preview, analysis and capture). */
    private fun addCameras() {
        val manager = context.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (format in listOf(0x21, 0x22, 0x23)) for (size in listOf(Size(1280, 720), Size(640, 480))) sizes.addOutputSize(format, size)
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            }
            shadowOf(manager).addCamera(id, characteristics)
        }
    }
}
