/*
 * Builds a DisplayUtils for Koin, taking its context from the scope that resolves it.
 */
package app.di

import app.common.DisplayUtils
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object DisplayUtilsDefinition : Function2<Scope, ParametersHolder, DisplayUtils> {
    /**
     * The context is looked up by type, so a matching Context binding must be registered.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = DisplayUtils(
        context = p1.get(),
    )
}
