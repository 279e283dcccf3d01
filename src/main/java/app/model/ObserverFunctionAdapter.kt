/*
 * Adapts a ScanResultObserver into a LiveData Observer of nullable scan results. Its equality and
 * hash are taken from the wrapped function.
 */
package app.model

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter
import rentabex.verify.sdk.model.ScanDocumentResult

class ObserverFunctionAdapter(function: ScanResultObserver) : Observer<ScanDocumentResult?>, FunctionAdapter {

    private val function: (ScanDocumentResult) -> Unit = function

    override fun onChanged(value: ScanDocumentResult?) {
        // Null values are dropped, so the wrapped function only ever receives non-null results.
        value?.let(function)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
