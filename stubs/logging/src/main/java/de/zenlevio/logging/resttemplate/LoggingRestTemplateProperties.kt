// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.resttemplate

import de.zenlevio.logging.LogLevel

/**
 * Settings of the [LoggingRestTemplateInterceptor]: the level calls are logged at.
 */
open class LoggingRestTemplateProperties(
    var level: LogLevel = LogLevel.INFO,
)
