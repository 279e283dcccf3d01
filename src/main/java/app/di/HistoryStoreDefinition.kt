package app.di

import app.model.ScanViewModel2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object HistoryStoreDefinition : Function2<Scope, ParametersHolder, ScanViewModel2> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = ScanViewModel2()
}
