package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.CrudularException

/**
 * An exception which has an http status
 */
class CrudRestException(
    override val httpStatus: Int,
    message: String,
    cause: Throwable? = null,
) : CrudularException(message, cause), HasHttpStatus
