package de.zenlevio.crudular.api

/**
 * Base of the exceptions crudular throws.
 */
open class CrudularException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
