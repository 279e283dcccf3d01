/*
 * Builds an NfcDataBuilder for Koin from a state binding and the Android context held by Koin.
 */
package app.di

import app.api.NfcDataBuilder
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object NfcDataBuilderDefinition : Function2<Scope, ParametersHolder, NfcDataBuilder> {
    /**
     * androidContext() comes from the Koin application setup, while state resolves by the
     * constructor parameter's type.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = NfcDataBuilder(
        state = p1.get(),
        context = p1.androidContext(),
    )
}
