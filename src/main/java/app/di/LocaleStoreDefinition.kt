/*
 * Builds a LocaleStore for Koin, injecting whatever Context the scope resolves by type.
 */
package app.di

import app.common.LocaleStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object LocaleStoreDefinition : Function2<Scope, ParametersHolder, LocaleStore> {
    /**
     * p2 is ignored, so parameters passed at injection have no effect.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = LocaleStore(
        context = p1.get(),
    )
}
