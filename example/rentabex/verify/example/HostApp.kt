/*
 * Runs the SDK's whole ID card flow as a host app would, on Robolectric. It starts a local
 * verification server, initializes the SDK and calls verify for an Omani ID. It then walks through
 * each screen the SDK starts: the main screen, the camera, the chip reader and liveness, giving
 * each the input it waits for. open() takes the activity the SDK started last and checks its
 * class, so the screens must be opened in the order the SDK starts them. await polls until a value
 * appears, and say prints each step.
 */
package rentabex.verify.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.common.ImageCaptureCallback
import app.model.TextResultHandler
import app.nfc.DocumentChip
import app.passport.SdkConfig
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import rentabex.verify.sdk.ShadowChipIsoDep
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.await
import rentabex.verify.sdk.faceDataGroup
import rentabex.verify.sdk.recognised
import rentabex.verify.sdk.record
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.ui.MainScreen
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdk.ui.ShadowYuvImage
import rentabex.verify.sdkNew.R
import rentabex.verify.stub.CameraFrames
import rentabex.verify.stub.VerificationServer
import java.io.ByteArrayOutputStream
import java.time.Duration

/** A host app verifying an Omani ID card: the phone is Robolectric, the server, the camera's OCR and the card are stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class, ShadowYuvImage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera's frames have real pixels
class HostApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun verifyAnIdCard() {
        // The key and secret here are the same ones passed to initialize below.
        val server = VerificationServer("host-sdk-key", "host-sdk-secret").start()
        // Set before any SDK call, so the SDK's requests go to the local server.
        SdkConfig.baseUrl = server.url
        val app: MyApp = ApplicationProvider.getApplicationContext()
        MlKitContext.initializeIfNeeded(app) // ML Kit's init provider does not run under Robolectric
        say("host app ${app.javaClass.name} up, verification server at ${server.url}")

        // Stays null until the auth callback runs; await polls until it is non-null and then
        // prints text such as "true (message)".
        var initialized: String? = null
        VerifySDKManager.getInstance().initialize("host-sdk-key", "host-sdk-secret", "en", null, object : AuthCallback {
            override fun initializeResponse(result: Boolean, message: String?) { initialized = "$result ($message)" }
        })
        say("initialize -> ${await { initialized }}, status ${SdkConfig.sdkStatus}")
        // Set by the verify callback. The cast throws if the SDK hands over any other
        // ScanDocumentResult type.
        var answer: ScanDocumentResult.ScanDocumentResponse? = null
        VerifySDKManager.getInstance().verify(DocumentType.OMAN_ID) { answer = it as ScanDocumentResult.ScanDocumentResponse }

        // The user allows the camera and location; the phone has NFC on and a back camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // The phone reports NFC hardware and an enabled default adapter.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // Set before any activity is built.
        System.setProperty("robolectric.createActivityContexts", "true") // activities are on the screen, as on a phone
        // Three formats, each with three sizes, give nine output configurations for CameraX to
        // choose from.
        val sizes = StreamConfigurationMapBuilder.newBuilder() // preview, analysis and capture formats
        for (halFormat in 0x21..0x23) for (size in listOf(Size(1280, 720), Size(640, 480), Size(320, 240))) sizes.addOutputSize(halFormat, size)
        // The back camera has sensor orientation 90 and the FULL hardware level. It is registered
        // below as camera "0".
        val back = ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        } }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)

        // Passes only if MainScreen is the first activity the SDK starts after verify.
        open(MainScreen::class.java)
        // Collects every Compose node that carries Text semantics and flattens each node's list of
        // texts into one line.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        say("MainScreen showing: ${texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ")}")
        // The button is found by its string resource, so the click follows the resource's text in
        // the app's locale.
        compose.onNodeWithText(app.getString(R.string.text_button_start_scan)).performClick()

        val camera = open(CameraXLiveActivity::class.java).get().cameraOverlayManager
        val scan = camera.viewModel
        // Each poll moves the main looper 100 ms forward and reads the private imageAnalysis
        // field. It ends once CameraX has bound the analysis use case and the field is non-null.
        val analysis = await { // CameraX binds the camera on its threads, on timers of the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ReflectionHelpers.getField<ImageAnalysis?>(camera, "imageAnalysis")
        }
        // One pass per side of the card: front first, then back.
        for (side in listOf("front", "back")) {
            // A frame of the card reaches the SDK's analyzer; ML Kit's OCR can't run on the JVM: its result for the card's MRZ
            CameraFrames.deliver(analysis, cardFrame())
            // The three MRZ lines are given to the text handler as if OCR had recognised them.
            TextResultHandler(scan).invoke(recognised(*MRZ))
            say("$side: MRZ read: number ${scan.cameraViewModel.documentNumber.value}, born ${scan.cameraViewModel.birthDate.value}, expires ${scan.cameraViewModel.expiryDate.value}")
            // CameraX's ImageCapture takes no picture here: the camera's picture goes to the SDK's capture callback
            ImageCaptureCallback(camera).onCaptureSuccess(CameraFrames.picture(cardFrame()))
            // After the front only: takeIf yields null until isBackSide turns true, so await keeps
            // polling and then reads the status text shown for the back.
            if (side == "front") say("front captured, the screen says: " +
                await { camera.binding.statusTxt.text.toString().takeIf { scan.cameraViewModel.isBackSide.value == true } })
        }

        val nfc = open(NfcActivity::class.java)
        // The chip must be set before the tag arrives. Its number and dates, 123456789, 800101 and
        // 300101, match the MRZ above.
        ShadowChipIsoDep.chip = DocumentChip("123456789", "800101", "300101", dataGroups())
        // The tag lists a single technology, ISO-DEP, with one empty extras bundle for it.
        val tag = Tag.createMockTag(byteArrayOf(4, 3, 2, 1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        // Delivers the tag as a tech-discovered intent, as a phone does when the card is tapped.
        nfc.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        // Waits until a shown dialog contains the scan-completed view.
        await { ShadowDialog.getShownDialogs().firstOrNull { it.findViewById<View>(R.id.txt_scan_completed) != null } }
        say("chip read, dialogs showing: ${ShadowDialog.getShownDialogs().joinToString(" / ") { shown(it.window!!.decorView).joinToString(" ") }}")

        // The before hook runs ahead of setup, so the last known GPS location is in place before
        // the screen's onCreate.
        open(SkipNfcLiveNessActivity::class.java) { screen -> // the phone knows where it is
            val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.58; longitude = 58.38 }
            shadowOf(screen.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        }
        // Waits until the verify callback has answered.
        val result = await { answer }
        say("verify callback: success=${result.success} message=${result.message} verificationId=${result.verificationId}")
        // The server keeps submissions keyed by verification id.
        say("the server holds: ${server.submissions[result.verificationId]}")
        server.stop()
    }

    /** Opens the screen the SDK started last, as Android would. */
    private fun <T : Activity> open(screen: Class<T>, before: (T) -> Unit = {}): ActivityController<T> {
        // nextStartedActivity removes the intent it returns, so each call takes the next activity
        // the SDK started.
        val intent = await { shadowOf(ApplicationProvider.getApplicationContext<MyApp>()).nextStartedActivity }
        // Fails with both the expected class and the intent actually started.
        check(intent.component?.className == screen.name) { "expected ${screen.name}, the SDK started $intent" }
        // The activity is built with the SDK's own intent, so its extras arrive. before gets the
        // instance before setup runs create, start and resume.
        val controller = Robolectric.buildActivity(screen, intent).also { before(it.get()) }.setup()
        // Runs the work posted to the main thread, so the screen's texts are in place before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val texts = shown(controller.get().window.decorView)
        say("${screen.simpleName} opened" + if (texts.isEmpty()) "" else ", showing: " + texts.joinToString(" | "))
        return controller
    }

    /** The texts a screen shows. */
    private fun shown(view: View): List<String> = when {
        // An invisible view hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Children are visited in order, so texts come out top-down in tree order.
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun say(line: String) = println("[host] $line")

    /**
     * A flat 640×400 bitmap compressed to JPEG at quality 90; dataGroups passes the same
     * dimensions with it.
     */
    private fun cardImage(): ByteArray {
        val bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 190, 170)) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** The card as the back camera sees it (sensor orientation). */
    private fun cardFrame() = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 190, 170)) }

    /** The card's data groups: its own records and an ICAO DG2 with the holder's face. */
    private fun dataGroups(): Map<Int, ByteArray> {
        val jpeg = cardImage()
        // Keys are data group numbers: 1, 2, 4, 6, 10, 11 and 13.
        return mapOf(
            1 to record(1, "Ahmed", "M", "OMN", "19800101", "20300101"),
            2 to faceDataGroup(jpeg, 640, 400),
            4 to record(4, "print-1", "REF-1"),
            6 to record(6, "Ahmed", "Salim", "Al Balushi", "", "", "", "20240502"),
            10 to record(10, "Muscat, Bawshar", "20231120"),
            11 to record(11, "ID", "A", "OMN"),
            13 to record(13, "ROP", "20200101"),
        )
    }

    /**
     * MRZ is spread into recognised as three separate lines.
     */
    private companion object {
        // ICAO 9303 TD1 lines with valid check digits: card 123456789, born 1980-01-01, expires 2030-01-01
        val MRZ = arrayOf("I<OMN1234567897<<<<<<<<<<<<<<<", "8001014F3001019OMN<<<<<<<<<<<8", "ALBALUSHI<<AHMED<SALIM<<<<<<<<")
    }
}
