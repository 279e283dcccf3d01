/*
 * Tests CameraXLiveActivity under Robolectric. Without cameras it checks the document taken from
 * the intent extra and the back-press dialog. With fake cameras and the CAMERA permission it
 * checks CameraX binding, the lens flip, the glare warning, and the two-sided ID capture that
 * hands off to NfcActivity. startWithCamera adds shadow cameras, grants permissions, makes the
 * activity's base context look like an activity context, and waits for the camera provider;
 * CameraFrames then pushes frames into the bound ImageAnalysis. Each camera test records its
 * controller in boundCamera, so the @After method shuts down the process-wide provider before the
 * next test.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.test.core.app.ApplicationProvider
import app.common.ImageCaptureCallback
import app.common.ScanCameraController
import app.passport.ArtifactType
import app.passport.SdkConfig
import app.passport.SessionData
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.await
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdkNew.R
import rentabex.verify.stub.CameraFrames
import rentabex.verify.stub.VerificationServer

@RunWith(RobolectricTestRunner::class)
class CameraXLiveActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Set by startWithCamera and read in releaseCamera; it stays null in tests that never bind a
     * camera, and releaseCamera then only idles the looper.
     */
    private var boundCamera: ScanCameraController? = null

    @Before
    fun initMlKit() {
        // Robolectric does not run ML Kit's init provider
        MlKitContext.initializeIfNeeded(context)
    }

    /**
     * Builds the activity with the document name under the doc_key extra, but without cameras or
     * permission, so only the overlay state and the dialogs are exercised.
     */
    private fun start(document: String) = Robolectric.buildActivity(
        CameraXLiveActivity::class.java,
        Intent(context, CameraXLiveActivity::class.java).putExtra(context.getString(R.string.doc_key), document)
    ).setup().get()

    @Test
    fun startsWithTheDocumentOfTheExtra() {
        val activity = start(context.getString(R.string.e_passport))
        // selectedDocument must hold exactly the string given in the extra.
        assertEquals(context.getString(R.string.e_passport),
            activity.cameraOverlayManager.viewModel.cameraViewModel.selectedDocument.value)
    }

    @Test
    fun backAsksAndExitFinishes() {
        val activity = start(context.getString(R.string.e_passport))
        // Back does not finish the activity at once: it shows a dialog titled with
        // back_dialog_header, and only the exit button finishes.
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
        // Cancel dismisses the dialog and leaves the activity running.
        dialog.findViewById<TextView>(R.id.cancel_button).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @After
    fun releaseCamera() {
        // the provider is one per process: leave none for the next test
        boundCamera?.cameraProvider?.shutdownAsync()
        // Advances the main looper in ten 100 ms steps, so the provider's asynchronous shutdown
        // can complete.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    /** The scan screen with the camera permission and Robolectric's cameras, once CameraX has bound them. */
    private fun startWithCamera(): ScanCameraController {
        // The cameras are registered before setup, so CameraX finds them when the activity starts
        // it.
        addCameras()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(CameraXLiveActivity::class.java,
            Intent(context, CameraXLiveActivity::class.java).putExtra(context.getString(R.string.doc_key), "Oman ID"))
        // Robolectric gives activities the application's context, which has no display; CameraX reads its rotation
        var base: Context = controller.get()
        // Unwraps every ContextWrapper to reach the ContextImpl underneath, which holds the
        // context type field.
        while (base is ContextWrapper) base = base.baseContext
        // This has to happen after buildActivity and before setup, while the activity object
        // exists but CameraX has not yet started.
        ReflectionHelpers.setField(base, "mContextType", 2 /* ContextImpl.CONTEXT_TYPE_ACTIVITY */)
        val camera = controller.setup().get().cameraOverlayManager
        boundCamera = camera
        // the camera provider completes on CameraX's threads while the main looper runs in steps
        awaitMain { camera.cameraProvider != null }
        return camera
    }

    /**
     * Polls up to 100 times. Each miss sleeps 50 ms of real time for CameraX's threads and
     * advances the main looper by 100 ms, and the final assert fails the test if the condition was
     * never met.
     */
    private fun awaitMain(done: () -> Boolean) {
        repeat(100) {
            if (!done()) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
        assertTrue(done())
    }

    @Test
    fun grantedCameraIsBoundAndFlipTurnsToTheFrontCamera() {
        val camera = startWithCamera()
        // The back lens is bound first.
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.lensFacing)

        // A fresh CheckBox is passed because onCheckedChanged is driven here only by the checked
        // value true.
        camera.onCheckedChanged(CheckBox(context), true)

        assertEquals(CameraSelector.LENS_FACING_FRONT, camera.lensFacing)
    }

    @Test
    @Config(shadows = [ShadowYuvImage::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the glare check
    fun frameWithGlareShowsTheGlareWarning() {
        val camera = startWithCamera()
        // An all-white 1280x720 frame, the largest size the fake cameras offer, so the
        // native-graphics glare check sees only saturated pixels.
        val glare = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

        // imageAnalysis is private, so it is read by reflection and handed to CameraFrames
        // together with the bitmap.
        CameraFrames.deliver(ReflectionHelpers.getField(camera, "imageAnalysis"), glare)

        // The warning appears only after analysis has run on the main looper, so the test waits
        // for it to become visible.
        awaitMain { camera.binding.txtGlare.visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.glare), camera.binding.txtGlare.text.toString())
    }

    @Test
    @Config(shadows = [ShadowYuvImage::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun idCardFrontAndBackCapturesHandTheScanToTheChipReading() {
        // This test needs an initialized SDK, because the captures are uploaded to the server,
        // which is stopped at the end.
        val server = VerificationServer("host-sdk-key", "host-sdk-secret").start()
        SdkConfig.baseUrl = server.url
        var initialized: Boolean? = null
        VerifySDKManager.getInstance().initialize("host-sdk-key", "host-sdk-secret", "en", null, object : AuthCallback {
            override fun initializeResponse(result: Boolean, message: String?) { initialized = result }
        })
        assertTrue(await { initialized })
        val camera = startWithCamera()
        // A uniform card-coloured frame is analysed before each capture.
        val card = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 190, 170)) }
        CameraFrames.deliver(ReflectionHelpers.getField(camera, "imageAnalysis"), card)

        // The first capture is taken as the front: afterwards isBackSide turns true and the status
        // text asks for the back.
        ImageCaptureCallback(camera).onCaptureSuccess(CameraFrames.picture(card))
        awaitMain { camera.viewModel.cameraViewModel.isBackSide.value == true }
        assertEquals(context.getString(R.string.scan_id_top_back_text), camera.binding.statusTxt.text.toString())
        // The second capture completes the scan. The activity then starts NfcActivity, and the
        // FRONT_IMAGE artifact key in SessionData names an upload the server received.
        ImageCaptureCallback(camera).onCaptureSuccess(CameraFrames.picture(card))

        assertEquals(NfcActivity::class.java.name, await { shadowOf(context).nextStartedActivity }.component?.className)
        assertTrue(server.uploads.containsKey(await { SessionData.getInstance().getArtifact(ArtifactType.FRONT_IMAGE) }))
        server.stop()
    }

    /** A back and a front camera as CameraX reads them (HAL formats of preview, analysis and capture). */
    private fun addCameras() {
        // Both cameras get the same three formats in three sizes each, so nine output
        // configurations, with sensor orientation 90 and the FULL hardware level.
        val manager = context.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (format in listOf(0x21, 0x22, 0x23)) for (size in listOf(Size(1280, 720), Size(640, 480), Size(320, 240))) sizes.addOutputSize(format, size)
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            }
            // The cameras are registered under ids "0" for the back lens and "1" for the front
            // lens.
            shadowOf(manager).addCamera(id, characteristics)
        }
    }
}
