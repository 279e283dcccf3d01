/*
 * Builds a PassportNfcReader for Koin from the nfcLiveData binding, resolved by type, and the
 * Android context.
 */
package app.di

import app.api.PassportNfcReader
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object PassportNfcReaderDefinition : Function2<Scope, ParametersHolder, PassportNfcReader> {
    /**
     * nfcLiveData resolves by its declared parameter type, so that type must be bound in a Koin
     * module.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = PassportNfcReader(
        nfcLiveData = p1.get(),
        context = p1.androidContext(),
    )
}
