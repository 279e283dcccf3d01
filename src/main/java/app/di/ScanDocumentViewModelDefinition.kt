/*
 * Builds a ScanDocumentViewModel for Koin around the binding the scope resolves for
 * scanDocumentRepository.
 */
package app.di

import app.model.ScanDocumentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object ScanDocumentViewModelDefinition : Function2<Scope, ParametersHolder, ScanDocumentViewModel> {
    /**
     * Whether each call yields a fresh instance depends on how a module registers this definition,
     * not on this code.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = ScanDocumentViewModel(
        scanDocumentRepository = p1.get(),
    )
}
