// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.servlet

import de.zenlevio.logging.LogLevel

/**
 * Settings of the [LoggingFilter]: the header a request id is taken from, and the level requests
 * are logged at.
 */
open class LoggingFilterProperties(
    var requestIdHeader: String = "X-Request-Id",
    var level: LogLevel = LogLevel.INFO,
)
