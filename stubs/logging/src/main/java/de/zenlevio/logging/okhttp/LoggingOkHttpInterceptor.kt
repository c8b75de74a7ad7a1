// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.okhttp

import de.zenlevio.logging.logFactory
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each call an OkHttpClient makes and its answer.
 */
class LoggingOkHttpInterceptor(private val properties: LoggingOkHttpProperties) : Interceptor {
    private val log by logFactory()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val call = "${request.method} ${request.url}"
        log.log(properties.level) { "calling $call" }
        val response = chain.proceed(request)
        log.log(properties.level) { "$call answered ${response.code}" }
        return response
    }
}
