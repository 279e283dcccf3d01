/*
 * Builds a Document for Koin from the scope's state, nfcDataBuilder and scanDocumentViewModel
 * bindings plus the Android Application.
 */
package app.di

import app.model.Document
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object DocumentDefinition : Function2<Scope, ParametersHolder, Document> {
    /**
     * Each get() infers its type from the constructor parameter; the parameters holder p2 is never
     * read.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = Document(
        state = p1.get(),
        nfcDataBuilder = p1.get(),
        context = p1.androidApplication(),
        scanDocumentViewModel = p1.get(),
    )
}
