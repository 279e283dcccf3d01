package app.di

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** Repeats a request that failed on the network or with a server error, at most [maxRetry] times. */
class RetryInterceptor(private val maxRetry: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 0
        while (true) {
            try {
                val response = chain.proceed(chain.request())
                if (response.code < 500 || attempt >= maxRetry) return response
                response.close()
            } catch (e: IOException) {
                if (attempt >= maxRetry) throw e
            }
            attempt++
        }
    }
}
