package de.zenlevio.crudular.rest

import de.zenlevio.logging.LogLevel

/**
 * Mutable defaults, so configuration binding can overwrite each value after construction.
 */
open class CrudRestProperties(
    var urlPrefix: String = "/crud/v1",
    var logHandlersLevel: LogLevel = LogLevel.INFO,
    var illegalProperties: IllegalPropertiesBehavior = IllegalPropertiesBehavior.IGNORE
)
