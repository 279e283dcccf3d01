/*
 * Builds an NfcReadViewModel for Koin from the nfcStore and reader bindings and the Android
 * Application.
 */
package app.di

import app.model.NfcReadViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object NfcReadViewModelDefinition : Function2<Scope, ParametersHolder, NfcReadViewModel> {
    /**
     * androidApplication() needs the context registered with Koin to be an Application, not just
     * any Context.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = NfcReadViewModel(
        nfcStore = p1.get(),
        context = p1.androidApplication(),
        reader = p1.get(),
    )
}
