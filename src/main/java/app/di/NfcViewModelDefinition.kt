/*
 * Builds an NfcViewModel for Koin; it takes no dependencies, so the scope and parameters go
 * unused.
 */
package app.di

import app.model.NfcViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object NfcViewModelDefinition : Function2<Scope, ParametersHolder, NfcViewModel> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = NfcViewModel()
}
