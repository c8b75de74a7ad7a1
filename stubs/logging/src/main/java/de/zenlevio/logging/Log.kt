// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A logger whose messages are lambdas, built only when their level is enabled.
 */
class Log(private val logger: Logger) {

    fun info(message: () -> String) = log(LogLevel.INFO, message = message)

    fun warn(message: () -> String) = log(LogLevel.WARN, message = message)

    fun warn(e: Throwable, message: () -> String) = log(LogLevel.WARN, e, message)

    fun error(message: () -> String) = log(LogLevel.ERROR, message = message)

    fun error(e: Throwable, message: () -> String) = log(LogLevel.ERROR, e, message)

    fun log(level: LogLevel, e: Throwable? = null, message: () -> String) {
        when (level) {
            LogLevel.TRACE -> if (logger.isTraceEnabled) logger.trace(message(), e)
            LogLevel.DEBUG -> if (logger.isDebugEnabled) logger.debug(message(), e)
            LogLevel.INFO -> if (logger.isInfoEnabled) logger.info(message(), e)
            LogLevel.WARN -> if (logger.isWarnEnabled) logger.warn(message(), e)
            LogLevel.ERROR -> if (logger.isErrorEnabled) logger.error(message(), e)
        }
    }
}

/**
 * Used as `val log by logFactory()`: a [Log] named after the class that holds the property.
 */
fun logFactory(): ReadOnlyProperty<Any, Log> = object : ReadOnlyProperty<Any, Log> {
    private var log: Log? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): Log =
        log ?: Log(LoggerFactory.getLogger(thisRef.javaClass)).also { log = it }
}
