/*
 * Builds a SubmissionState for Koin with no constructor arguments, ignoring both the scope and the
 * parameters.
 */
package app.di

import app.model.SubmissionState
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object SubmissionStateDefinition : Function2<Scope, ParametersHolder, SubmissionState> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = SubmissionState()
}
