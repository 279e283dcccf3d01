package app.di

import app.model.SettingsViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object SettingsViewModelDefinition : Function2<Scope, ParametersHolder, SettingsViewModel> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = SettingsViewModel(
        nfcStore = p1.get(),
        context = p1.androidApplication(),
        reader = p1.get(),
    )
}
