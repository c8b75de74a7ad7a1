// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.resttemplate

import de.zenlevio.logging.logFactory
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestExecution
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.ClientHttpResponse

/**
 * Logs each call a RestTemplate makes and its answer.
 */
class LoggingRestTemplateInterceptor(private val properties: LoggingRestTemplateProperties) : ClientHttpRequestInterceptor {
    private val log by logFactory()

    override fun intercept(request: HttpRequest, body: ByteArray, execution: ClientHttpRequestExecution): ClientHttpResponse {
        val call = "${request.method} ${request.uri}"
        log.log(properties.level) { "calling $call" }
        val response = execution.execute(request, body)
        log.log(properties.level) { "$call answered ${response.statusCode.value()}" }
        return response
    }
}
