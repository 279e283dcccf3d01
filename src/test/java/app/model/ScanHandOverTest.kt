/*
 * Runs scanDocument against a local stub verification server and checks the hand-over: the
 * captured image is uploaded, its file key is stored in SessionData under the document's artifact
 * type, and the next screen opens. Setup points SdkConfig at the stub, initializes the SDK with
 * matching credentials and waits for success before building the ScanViewModel from Koin. The
 * passport test expects the chip reading screen; the ID card test turns NFC off and expects the
 * submission screen with NFC marked skipped.
 */
package app.model

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import app.passport.ArtifactType
import app.passport.SdkConfig
import app.passport.SessionData
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdk.utils.KoinEnvironment
import rentabex.verify.sdkNew.R
import rentabex.verify.stub.VerificationServer
import java.io.ByteArrayOutputStream
import rentabex.verify.sdk.await

/** After the scan: the document images are uploaded, their file keys kept, and the next screen opens. */
@RunWith(RobolectricTestRunner::class)
class ScanHandOverTest {
    private val app: MyApp get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: VerificationServer
    private lateinit var viewModel: ScanViewModel

    @Before
    fun setUp() {
        server = VerificationServer(KEY, SECRET).start()
        // Set before initialize so the SDK's base URL is the stub's from the start.
        SdkConfig.baseUrl = server.url
        SessionData.holder.reset()
        var initialized: Boolean? = null
        VerifySDKManager.getInstance().initialize(KEY, SECRET, "en", null, object : AuthCallback {
            override fun initializeResponse(result: Boolean, message: String?) {
                initialized = result
            }
        })
        // Waits for the callback and fails the setup unless initialization reported success.
        assertTrue(await { initialized })
        // Robolectric does not run ML Kit's init provider
        MlKitContext.initializeIfNeeded(app)
        viewModel = KoinEnvironment.koin!!.get<ScanViewModel>()
        SessionData.getInstance().capturedImage = documentImage()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun passportGoesToTheChipReadingWhenNfcIsOn() {
        val passport = app.getString(R.string.e_passport)
        viewModel.setSelectedDocument(passport, app.resources)

        viewModel.scanDocument()

        val next = await { shadowOf(app).nextStartedActivity }
        assertEquals(NfcActivity::class.java.name, next.component?.className)
        assertEquals(passport, next.getStringExtra(app.getString(R.string.doc_key)))
        // Android requires this flag when an activity is started from a non-Activity context.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The key must also be one the stub recorded, showing that the upload actually reached it.
        val fileKey = await { SessionData.getInstance().getArtifact(ArtifactType.PASSPORT_IMAGE) }
        assertTrue(server.uploads.containsKey(fileKey))
    }

    @Test
    fun idCardGoesToTheSubmissionWhenNfcIsOff() {
        SdkConfig.nfcEnabled = false
        // The ID card path is given its own image bytes as well.
        SessionData.getInstance().idImageBytes = documentImage()
        viewModel.setSelectedDocument("Oman ID", app.resources)

        viewModel.scanDocument()

        val next = await { shadowOf(app).nextStartedActivity }
        assertEquals(SkipNfcLiveNessActivity::class.java.name, next.component?.className)
        assertEquals(true, viewModel.cameraViewModel.nfcSkipped.value)
        assertEquals("Oman ID", SessionData.getInstance().selectedDocument)
        val fileKey = await { SessionData.getInstance().getArtifact(ArtifactType.ID_CARD_IMAGE) }
        assertTrue(server.uploads.containsKey(fileKey))
    }

    /**
     * A plain 320 by 200 PNG; its channels 200, 190 and 170 stay under GlareDetector's 240 cutoff,
     * so none of its pixels would count as glare.
     */
    private fun documentImage(): ByteArray {
        val bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(200, 190, 170))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private companion object {
        /**
         * Shared by the stub server and initialize so that both sides use the same credentials.
         */
        const val KEY = "host-sdk-key"
        const val SECRET = "host-sdk-secret"
    }
}
