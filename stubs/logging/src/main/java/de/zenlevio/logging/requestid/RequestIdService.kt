// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.requestid

import org.slf4j.MDC

/**
 * The id of the request the current thread serves, kept in the logging context under [MDC_KEY].
 */
object RequestIdService {
    const val MDC_KEY = "requestId"

    /** The current request's id, or null outside a request. */
    fun currentId(): String? = MDC.get(MDC_KEY)
}
