/*
 * Resolves a DisplayUtils from the Koin scope of the given ComponentCallbacks on every call, with
 * no qualifier or parameters.
 */
package app.scan.observers

import android.content.ComponentCallbacks
import app.common.DisplayUtils
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi

@OptIn(KoinInternalApi::class)
class KoinResolveLambda(val callbacks: ComponentCallbacks) : () -> DisplayUtils? {
    override fun invoke(): DisplayUtils? {
        return callbacks.getKoinScope().get(DisplayUtils::class, null, null)
    }
}
