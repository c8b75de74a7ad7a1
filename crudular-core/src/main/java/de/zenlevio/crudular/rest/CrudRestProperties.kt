package de.zenlevio.crudular.rest

import de.zenlevio.logging.LogLevel

/**
 * Mutable defaults, so configuration binding can overwrite each value after construction.
 */
open class CrudRestProperties(
    var urlPrefix: String = "/crud/v1",
    var logHandlersLevel: LogLevel = LogLevel.INFO,
    var illegalProperties: IllegalPropertiesBehavior = IllegalPropertiesBehavior.IGNORE,
    /** Where links to types not served here point: a path below [urlPrefix], or an absolute URL. */
    var notServedPath: String = "not-served"
) {
    /** True when [notServedPath] is a path this application answers itself. */
    fun notServedIsLocal() = !notServedPath.contains("://")

    fun notServedHref() =
        if (notServedIsLocal()) "${urlPrefix.removeSuffix("/")}/${notServedPath.removePrefix("/")}" else notServedPath
}
