package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.CrudularException

/**
 * A repository failed to carry out an operation.
 */
open class CrudRepoException(message: String, cause: Throwable? = null) : CrudularException(message, cause)
