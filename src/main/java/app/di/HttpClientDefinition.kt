/*
 * Builds an OkHttpClient for Koin with 60-second read and connect timeouts and a RetryInterceptor
 * created with maxRetry 3.
 */
package app.di

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNUSED_ANONYMOUS_PARAMETER") // factory expression
object HttpClientDefinition : Function2<Scope, ParametersHolder, OkHttpClient> {
    /**
     * Only the read and connect timeouts are set here, so the write and call timeouts keep
     * OkHttp's defaults.
     */
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ) = OkHttpClient
        .Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(RetryInterceptor(maxRetry = 3))
        .build()
}
