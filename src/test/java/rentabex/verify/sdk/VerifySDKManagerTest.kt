/*
 * Drives VerifySDKManager end to end against a local VerificationServer under Robolectric. Each
 * test points SdkConfig.baseUrl at a fresh server, initializes with a key and secret, and then
 * checks what the callbacks of verify, submitVerification and getVerificationResult receive, plus
 * the stored locale and the offline dialog. SdkConfig and the manager singleton outlive a single
 * test, so setUp resets the SDK status and the dialog's register counter the way a new process
 * would. The calls go in order: initialize first, then verify to register the callback, then
 * submitVerification, whose answer reaches the most recent verify callback.
 */
package rentabex.verify.sdk

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.common.LocaleStore
import app.common.NoInternetDialog
import app.model.ScanDocumentViewModel
import app.passport.SdkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Location
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.Scan
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.MainScreen
import rentabex.verify.sdk.utils.KoinEnvironment
import rentabex.verify.sdkNew.R
import rentabex.verify.stub.VerificationServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VerifySDKManagerTest {
    /**
     * Started in setUp and stopped in tearDown, so every test has its own instance and its own
     * stored submissions.
     */
    private lateinit var server: VerificationServer
    /**
     * getApplicationContext is generic, so this getter casts to MyApp and fails if the test
     * application is another class.
     */
    private val app: MyApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The key and secret given to the server are what initialize must present: SECRET is
        // accepted, and any other string is refused, as initializeWithWrongSecretFails shows.
        server = VerificationServer(KEY, SECRET).start()
        SdkConfig.baseUrl = server.url
        // As in a freshly started process
        SdkConfig.sdkStatus = SDKStatus.NOT_INITIALIZED
        // Sets the private static counter to zero by reflection (a null receiver addresses a
        // static field), so a count left by an earlier test's screens does not carry into this
        // one.
        NoInternetDialog::class.java.getDeclaredField("registerCount").apply { isAccessible = true }.setInt(null, 0)
    }

    @After
    fun tearDown() {
        server.stop()
        // Restores the JVM default locale in case a test changed it, for example
        // arabicIsStoredAndApplied, which initializes with "ar".
        Locale.setDefault(Locale.ENGLISH)
    }

    @Test
    fun initializeWithRightSecretAppliesServerConfig() {
        // initialize blocks through await until the AuthCallback fires, so SdkConfig already holds
        // the server's configuration at the asserts below.
        val (result, message) = initialize(SECRET)

        assertTrue(message, result)
        assertEquals(SDKStatus.INITIALIZED, SdkConfig.sdkStatus)
        // These flags and the retry count of 3 come from the stub server's response for this key,
        // so the test ties SdkConfig to that response.
        assertTrue(SdkConfig.nfcEnabled)
        assertFalse(SdkConfig.faceEnabled)
        assertEquals(3, SdkConfig.retryCount)
        assertNotNull(SdkConfig.apiKey)
    }

    @Test
    fun initializeWithWrongSecretFails() {
        val (result, message) = initialize("wrong-secret")

        assertFalse(result)
        assertTrue(message!!.contains("Invalid SDK key or secret"))
        assertEquals(SDKStatus.FAILED, SdkConfig.sdkStatus)
    }

    @Test
    fun verifyBeforeInitializeFailsAtOnce() {
        var answer: ScanDocumentResult? = null
        // Without initialize the callback fires synchronously: answer is read right after the call
        // with no await, and no activity is started.
        VerifySDKManager.getInstance().verify(DocumentType.PASSPORT) { answer = it }

        val response = answer as ScanDocumentResult.ScanDocumentResponse
        assertFalse(response.success)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun verifyOpensMainScreenAndSubmissionResultComesBack() {
        initialize(SECRET)
        val manager = VerifySDKManager.getInstance()
        var answer: ScanDocumentResult? = null
        manager.verify(DocumentType.PASSPORT) { answer = it }

        // nextStartedActivity takes the intent that verify started through the application
        // context, and Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a
        // non-activity context.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainScreen::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(DocumentType.PASSPORT, SdkConfig.documentType)

        // The answer arrives asynchronously through the callback that verify registered; await
        // runs the main looper until it is set.
        manager.submitVerification(verification("JOHN SMITH"))
        val response = await { answer } as ScanDocumentResult.ScanDocumentResponse
        assertTrue(response.message, response.success)
        // The server keys stored submissions by the id returned to the caller, and the JSON path
        // data.scan.full_name shows how Scan.fullName is serialised.
        val stored = server.submissions[response.verificationId]!!
        assertEquals("JOHN SMITH", stored["data"].asJsonObject["scan"].asJsonObject["full_name"].asString)

        var result: ScanDocumentResult? = null
        // Fetching the same id must return exactly the JSON the server stored.
        manager.getVerificationResult(response.verificationId) { result = it }
        val fetched = await { result } as ScanDocumentResult.GetScanResultResponse
        assertTrue(fetched.success)
        assertEquals(stored, fetched.data!!.data)
    }

    @Test
    fun unknownVerificationIdComesBackAsFailure() {
        initialize(SECRET)
        val manager = VerifySDKManager.getInstance()
        var answer: ScanDocumentResult? = null
        manager.verify(DocumentType.PASSPORT) { answer = it }
        manager.submitVerification(verification("JOHN SMITH"))
        var stored: ScanDocumentResult? = null
        // A real submission is stored and fetched first, so the "not found" failure below comes
        // from the unknown id and not from an empty server.
        manager.getVerificationResult((await { answer } as ScanDocumentResult.ScanDocumentResponse).verificationId) { stored = it }
        assertTrue((await { stored } as ScanDocumentResult.GetScanResultResponse).success)

        var result: ScanDocumentResult? = null
        manager.getVerificationResult("no-such-id") { result = it }

        val fetched = await { result } as ScanDocumentResult.GetScanResultResponse
        assertFalse(fetched.success)
        assertTrue(fetched.message!!.contains("not found"))
    }

    @Test
    fun verifyAgainAnswersOnlyTheLatestCallback() {
        initialize(SECRET)
        val manager = VerifySDKManager.getInstance()
        val answers = mutableListOf<String>()
        // verify is called twice before one submission, and only the second callback may receive
        // the result.
        manager.verify(DocumentType.PASSPORT) { answers += "first" }
        manager.verify(DocumentType.PASSPORT) { answers += "second" }

        manager.submitVerification(verification("JOHN SMITH"))

        // takeIf on a non-empty list makes await wait until at least one answer has arrived.
        assertEquals(listOf("second"), await { answers.toList().takeIf { it.isNotEmpty() } })
    }

    @Test
    fun resultAndSubmissionAfterFailedInitializeFail() {
        // After a refused initialize, getVerificationResult fails synchronously, so its result is
        // read without await.
        initialize("wrong-secret")
        val manager = VerifySDKManager.getInstance()
        var result: ScanDocumentResult? = null
        manager.getVerificationResult("any-id") { result = it }
        assertFalse((result as ScanDocumentResult.GetScanResultResponse).success)

        manager.submitVerification(verification("JOHN SMITH"))
        // This test never calls verify, so no callback exists, and the submission's failure is
        // read from the ScanDocumentViewModel's LiveData taken from Koin.
        val submitted = KoinEnvironment.koin!!.get<ScanDocumentViewModel>().resultLiveData
        assertFalse((await { submitted.value } as ScanDocumentResult.ScanDocumentResponse).success)
    }

    @Test
    fun arabicIsStoredAndApplied() {
        // The language passed to initialize is saved in LocaleStore, and a MainScreen built
        // afterwards applies it to both its string resources and its layout direction.
        initialize(SECRET, "ar")
        assertEquals("ar", LocaleStore(app).getPreferredLocale())

        val screen = Robolectric.buildActivity(MainScreen::class.java).setup().get()

        assertEquals("إعادة المحاولة", screen.getString(R.string.retry))
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.window.decorView.layoutDirection)
    }

    @Test
    fun noInternetDialogShowsWhileOfflineAndGoesWhenBack() {
        val controller = Robolectric.buildActivity(MainScreen::class.java).setup()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        val callbacks = connectivity.networkCallbacks
        // A non-empty callback list shows that MainScreen registered for network changes during
        // setup; the test then calls those callbacks directly instead of changing real
        // connectivity.
        assertFalse(callbacks.isEmpty())

        // The active network is cleared before onLost, so code that queries connectivity during
        // the callback also finds none.
        connectivity.setActiveNetworkInfo(null)
        callbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<View>(R.id.btn_retry))

        // onAvailable for the same network must hide the very dialog instance that onLost showed.
        callbacks.forEach { it.onAvailable(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        controller.destroy()
    }

    /**
     * Waits on the main looper for the AuthCallback and returns its result and message; the
     * language defaults to "en".
     */
    private fun initialize(secret: String, language: String = "en"): Pair<Boolean, String?> {
        var answer: Pair<Boolean, String?>? = null
        VerifySDKManager.getInstance().initialize(KEY, secret, language, null, object : AuthCallback {
            override fun initializeResponse(result: Boolean, message: String?) {
                answer = result to message
            }
        })
        return await { answer }
    }

    /**
     * The DocumentVerification submitted in these tests. The full name is the only field the
     * assertions read back, and the front document artifact key is "front-key".
     */
    private fun verification(fullName: String) = DocumentVerification(
        MetaDataModel("2026-01-01 00:00:00", Location(0.0, 0.0), "127.0.0.1", null, "Android", "15", "device", "Pixel"),
        2,
        MainData(scan = Scan(fullName = fullName)),
        Artifacts(frontDocument = "front-key"),
        1
    )

    private companion object {
        // The pair the stub server accepts, matching what setUp gives VerificationServer.
        const val KEY = "host-sdk-key"
        const val SECRET = "host-sdk-secret"
    }
}
