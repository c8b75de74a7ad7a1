// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.servlet

import de.zenlevio.logging.logFactory
import de.zenlevio.logging.requestid.RequestIdService
import jakarta.servlet.Filter
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.MDC
import java.util.UUID

/**
 * Logs each request and its answer, and sets the request id while the request runs: the one the
 * request carries in [LoggingFilterProperties.requestIdHeader], else a new one.
 */
class LoggingFilter(private val properties: LoggingFilterProperties) : Filter {
    private val log by logFactory()

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        request as HttpServletRequest
        response as HttpServletResponse
        val id = request.getHeader(properties.requestIdHeader)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val call = "${request.method} ${request.requestURI}"
        val start = System.nanoTime()
        MDC.put(RequestIdService.MDC_KEY, id)
        try {
            log.log(properties.level) { "$call requestId=$id" }
            chain.doFilter(request, response)
        } finally {
            log.log(properties.level) { "$call answered ${response.status} in ${(System.nanoTime() - start) / 1_000_000} ms requestId=$id" }
            MDC.remove(RequestIdService.MDC_KEY)
        }
    }
}
