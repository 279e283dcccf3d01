/*
 * Robolectric tests that drive SkipNfcLiveNessActivity against a local VerificationServer and
 * check both what the submission carries and how the screen reacts. setUp starts the server,
 * points SdkConfig.baseUrl at it, and initialises and starts verification through
 * VerifySDKManager. It also fills SessionData and PageScanner as a finished ID scan and chip read
 * would. Each result of verify's callback is appended to answers, which the tests poll with await.
 * Each test sets up permissions, location or a bad token before calling open, and tearDown stops
 * the server and restores the English default locale.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.model.ScanDocumentViewModel
import app.model.SubmissionState
import app.passport.ArtifactType
import app.passport.LivenessConfigHolder
import app.passport.LocationPermissionHandler
import app.passport.PageScanner
import app.passport.SdkConfig
import app.passport.SessionData
import app.scan.observers.ScanSession
import core.AppKeyProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.android.controller.ActivityController
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.utils.KoinEnvironment
import rentabex.verify.sdkNew.R
import rentabex.verify.stub.VerificationServer
import rentabex.verify.sdk.await
import rentabex.verify.sdk.record
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SkipNfcLiveNessActivityTest {
    private lateinit var server: VerificationServer
    private val app: MyApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the verify callback in arrival order; the retry test expects one entry per failed
     * attempt.
     */
    private val answers = mutableListOf<ScanDocumentResult.ScanDocumentResponse>()

    @Before
    fun setUp() {
        server = VerificationServer(KEY, SECRET).start()
        SdkConfig.baseUrl = server.url
        // Must follow the baseUrl assignment. initialize gets the KEY and SECRET the server was
        // started with, and verifyIn asserts that it reports success.
        verifyIn("en")
        // These holders are shared instances, so each test resets them before filling them in.
        LivenessConfigHolder.instance.isNfcSkipped = false
        SessionData.holder.reset()
        // The session as the ID card scan and the chip reading leave it
        SessionData.getInstance().apply {
            fullName = "SALIM<AL<HARTHY"
            gender = "M"
            nationality = "OMN"
            issuingAuthority = "ROP"
            sessionId = "A1234567"
            documentNumber = "M"
            personData = record(1, "Salim", "M", "OMN", "19900115", "20300301")
        }
        // MRZ dates in YYMMDD form; the submission is expected to carry them as 1990-01-15 and
        // 2030-03-01.
        PageScanner.instance.birthDate = "900115"
        PageScanner.instance.expiryDate = "300301"
    }

    @After
    fun tearDown() {
        server.stop()
        // Puts the default locale back so a language set by one test does not carry into the next.
        Locale.setDefault(Locale.ENGLISH)
    }

    private fun verifyIn(language: String) {
        var initialized: Boolean? = null
        VerifySDKManager.getInstance().initialize(KEY, SECRET, language, null, object : AuthCallback {
            override fun initializeResponse(result: Boolean, message: String?) {
                initialized = result
            }
        })
        // await returns the lambda's value once it is non-null, so this waits for the callback and
        // then asserts the result is true.
        assertTrue(await { initialized })
        VerifySDKManager.getInstance().verify(DocumentType.OMAN_ID) {
            // A result of any other ScanDocumentResult type makes this cast throw inside the
            // callback.
            answers += it as ScanDocumentResult.ScanDocumentResponse
        }
    }

    @Test
    fun scannedDocumentIsSubmittedAndTheVerifyCallbackGetsTheId() {
        // Uploaded before the activity opens, so the session already holds the front file key that
        // the submission must reference.
        val fileKey = uploadFrontImage()
        grantLocation()

        val controller = open()
        val activity = controller.get()

        // No further input is given; the first callback result is the submission of the opened
        // screen.
        val response = await { answers.firstOrNull() }
        assertTrue(response.message, response.success)
        // getValue throws if the server stored nothing under the returned id, which fails the
        // test.
        val stored = server.submissions.getValue(response.verificationId)
        assertEquals(1, stored["document_type"].asInt)
        val scan = stored["data"].asJsonObject["scan"].asJsonObject
        // The MRZ filler '<' in fullName is expected to be dropped, not turned into spaces.
        assertEquals("SALIMALHARTHY", scan["full_name"].asString)
        assertEquals("1990-01-15", scan["date_of_birth"].asString)
        assertEquals("2030-03-01", scan["date_of_expiry"].asString)
        assertEquals("Salim", stored["data"].asJsonObject["NFC"].asJsonObject["name"].asString)
        assertEquals(fileKey, stored["artifacts"].asJsonObject["front_document"].asString)
        val location = stored["meta_data"].asJsonObject["location"].asJsonObject
        // These coordinates are the last known GPS fix that grantLocation sets.
        assertEquals(23.58, location["latitude"].asDouble, 1e-9)
        assertEquals(58.38, location["longitude"].asDouble, 1e-9)

        // Runs main-looper work posted after the callback, so the loader and retry views reach
        // their final state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.img_loader).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retry_button).visibility)
        controller.destroy()
    }

    @Test
    fun submissionInArabicSendsDatesInAsciiDigits() {
        // Initialises the SDK a second time, now in Arabic, on top of setUp's English one; the
        // dates must still be written with ASCII digits.
        verifyIn("ar")
        grantLocation()
        open()

        val data = server.submissions.getValue(await { answers.firstOrNull() }.verificationId)["data"].asJsonObject
        assertEquals("1990-01-15", data["scan"].asJsonObject["date_of_birth"].asString)
        // The chip expiry comes from personData's "20300301".
        assertEquals("2030-03-01", data["NFC"].asJsonObject["date_of_expiry"].asString)
    }

    @Test
    fun aGpsFixIsSubmittedOnceAndTheFallbackSendsNoOther() {
        // Permissions are granted but no last known location is set, so the coordinates can only
        // come from a live fix.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        // The fix arrives only after open(), so it reaches the submission only if the activity
        // listens for location updates.
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.58; longitude = 58.38 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(gps)

        val response = await { answers.firstOrNull() }
        val location = server.submissions.getValue(response.verificationId)["meta_data"].asJsonObject["location"].asJsonObject
        assertEquals(23.58, location["latitude"].asDouble, 1e-9)
        // Advances 10 s of virtual time so any fallback timer fires. It then idles the looper and
        // sleeps for about 2 s of real time (200 × 10 ms), so a second submission would reach the
        // server before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(1, server.submissions.size)
    }

    @Test
    fun deniedLocationStillSubmitsAtZeroZero() {
        // setUp grants no permissions, so location is not available here.
        val activity = open().get()
        // Feeds a new handler a refusal of fine location directly, as the permission dialog would.
        LocationPermissionHandler(activity, ScanSession(activity))
            .onResult(false, emptyList<String>(), listOf(Manifest.permission.ACCESS_FINE_LOCATION))

        val response = await { answers.firstOrNull() }
        assertTrue(response.message, response.success)
        val location = server.submissions.getValue(response.verificationId)["meta_data"].asJsonObject["location"].asJsonObject
        // A delta of 0.0 demands exactly zero.
        assertEquals(0.0, location["latitude"].asDouble, 0.0)
        assertEquals(0.0, location["longitude"].asDouble, 0.0)
    }

    @Test
    fun refusedSubmissionOffersRetryAndTheLastFailureEndsTheScreen() {
        grantLocation()
        // Overwrites the token that setUp's initialize stored with one the server never issued.
        // authorized() then answers 401 to every call, so nothing is stored.
        SdkConfig.apiKey = "token-the-server-never-gave"
        val controller = open()
        val activity = controller.get()
        val retry = activity.findViewById<View>(R.id.retry_button)

        // Four refused attempts in all. After each of the first three, the retry button is clicked
        // and must hide again. After the fourth, it stays visible and the next click must end the
        // screen instead of retrying.
        repeat(4) { attempt ->
            assertFalse(await { answers.getOrNull(attempt) }.success)
            // Waits until the retry button is shown, since await returns only a non-null value.
            await { retry.takeIf { it.visibility == View.VISIBLE } }
            if (attempt < 3) {
                retry.performClick()
                assertEquals(View.GONE, retry.visibility)
            }
        }
        assertTrue(server.submissions.isEmpty())
        assertFalse(activity.isFinishing)
        retry.performClick()
        assertTrue(activity.isFinishing)
        controller.destroy()
        // SubmissionState.failure is expected to be false again once the screen is destroyed.
        assertEquals(false, KoinEnvironment.koin!!.get<SubmissionState>().failure.value)
    }

    private fun grantLocation() {
        // Grants camera and fine location and sets a last known GPS fix at 23.58, 58.38, so a
        // location is there before the activity asks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.58; longitude = 58.38 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
    }

    private fun open(): ActivityController<SkipNfcLiveNessActivity> {
        val intent = Intent(app, SkipNfcLiveNessActivity::class.java)
            .putExtra(app.getString(R.string.doc_key), DocumentType.OMAN_ID.displayName)
        // setup() takes the activity through create, start, resume and visible before returning
        // its controller.
        return Robolectric.buildActivity(SkipNfcLiveNessActivity::class.java, intent).setup()
    }

    /** Uploads a document image the way the scan hands it over; the session keeps its file key. */
    private fun uploadFrontImage(): String {
        val part = MultipartBody.Part.createFormData(
            "file", "front.png", byteArrayOf(1, 2, 3).toRequestBody("image/png".toMediaType())
        )
        // Uploads under the ID_CARD_IMAGE key and then waits for the FRONT artifact, so the view
        // model is expected to file this image as the front document. SdkConfig.apiKey must
        // already hold the token that setUp's initialize obtained.
        KoinEnvironment.koin!!.get<ScanDocumentViewModel>().uploadArtifact(
            SdkConfig.apiKey!!, AppKeyProvider.getInstance().getAppKey(), part, ArtifactType.ID_CARD_IMAGE.key
        )
        return await { SessionData.getInstance().getArtifact(ArtifactType.FRONT) }
    }

    private companion object {
        /**
         * The same pair goes to the server and to initialize; the retry test breaks only the
         * token.
         */
        const val KEY = "host-sdk-key"
        const val SECRET = "host-sdk-secret"
    }
}
