/*
 * Builds a ScanViewModel for Koin from the cameraXLiveData, textRecognizer, idCardParser,
 * passportScanner and scanDocumentViewModel bindings plus the Application.
 */
package app.di

import app.model.ScanViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object ScanViewModelDefinition : Function2<Scope, ParametersHolder, ScanViewModel> {
    /**
     * Five arguments resolve by type through p1.get(); only app comes from androidApplication().
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = ScanViewModel(
        cameraXLiveData = p1.get(),
        textRecognizer = p1.get(),
        app = p1.androidApplication(),
        idCardParser = p1.get(),
        passportScanner = p1.get(),
        scanDocumentViewModel = p1.get(),
    )
}
