// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.okhttp

import de.zenlevio.logging.LogLevel

/**
 * Settings of the [LoggingOkHttpInterceptor]: the level calls are logged at.
 */
open class LoggingOkHttpProperties(
    var level: LogLevel = LogLevel.INFO,
)
