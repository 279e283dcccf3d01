/*
 * Declares the SDK's dependency graph as one Koin module and starts it on demand: HTTP client and
 * Retrofit ApiClient, repository, view models, ML Kit recognizer and MRZ scanners. initKoin
 * settles the base URL, stops any running global container and starts a fresh one with this
 * module, keeping its Koin in koin for callers that resolve objects directly, as the tests do.
 * Definitions marked single give one instance per container; factory and viewModel definitions
 * give a new one on each get.
 */
package rentabex.verify.sdk.utils

import android.content.Context
import app.api.CameraMrzScanner
import app.api.MrzTextParser
import app.api.PassportApiRepository
import app.common.GsonProvider
import app.di.DisplayUtilsDefinition
import app.di.DocumentDefinition
import app.di.HttpClientDefinition
import app.di.LocaleStoreDefinition
import app.di.NfcDataBuilderDefinition
import app.di.NfcReadViewModelDefinition
import app.di.NfcViewModelDefinition
import app.di.PassportNfcReaderDefinition
import app.di.ScanDocumentViewModelDefinition
import app.di.ScanViewModelDefinition
import app.di.SubmissionStateDefinition
import app.model.AuthViewModel
import app.model.CameraViewModel
import app.network.ApiClient
import app.passport.PageScanner
import app.passport.SdkConfig
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.VerifySDKManagerImpl
import rentabex.verify.sdkNew.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import viewmodel.UploadViewModel

/** Starts the SDK's Koin container and keeps it. */
object KoinEnvironment {
    /**
     * Null until initKoin first runs; only this object can assign it.
     */
    var koin: Koin? = null
        private set

    private val sdkModule = module {
        single(definition = HttpClientDefinition)
        // Built lazily on first resolution, so SdkConfig.baseUrl is read at that moment, after
        // initKoin has filled it.
        single<ApiClient> {
            Retrofit.Builder()
                .baseUrl(SdkConfig.baseUrl!!)
                .client(get())
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.createGson()))
                .build()
                .create(ApiClient::class.java)
        }
        single { PassportApiRepository(get(), androidContext(), Dispatchers.IO) }
        single { AuthViewModel(get(), androidContext()) }
        single(definition = ScanDocumentViewModelDefinition)
        single(definition = SubmissionStateDefinition)
        single(definition = NfcDataBuilderDefinition)
        single(definition = DocumentDefinition)
        single(definition = NfcViewModelDefinition)
        // a new reader per chip screen: the screen disposes the reader's subscriptions when it closes
        factory(definition = PassportNfcReaderDefinition)
        factory(definition = NfcReadViewModelDefinition)
        single { UploadViewModel(get()) }
        single(definition = LocaleStoreDefinition)
        factory(definition = DisplayUtilsDefinition)
        single<TextRecognizer> { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
        single { CameraViewModel() }
        // Registers the existing PageScanner.instance, so code that gets it from Koin and code
        // that reads PageScanner.instance share one object.
        single { PageScanner.instance }
        single { MrzTextParser(get(), get()) }
        single { CameraMrzScanner(get(), get(), androidContext()) }
        // The viewModel DSL registers a factory, so each plain koin.get builds a new
        // ScanViewModel.
        viewModel(definition = ScanViewModelDefinition)
        single<VerifySDKManager> { VerifySDKManagerImpl() }
    }

    fun initKoin(context: Context) {
        // The bundled api_base_url is only a fallback; a URL set before the call wins.
        if (SdkConfig.baseUrl == null) {
            SdkConfig.baseUrl = context.getString(R.string.api_base_url)
        }
        // startKoin fails when a global container is already running, so a repeated initKoin stops
        // the old one first.
        stopKoin()
        koin = startKoin {
            androidContext(context)
            modules(sdkModule)
        }.koin
    }
}
