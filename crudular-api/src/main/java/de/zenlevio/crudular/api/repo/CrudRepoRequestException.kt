package de.zenlevio.crudular.api.repo

/**
 * The request given to a repository cannot be carried out as asked: a bad request of the caller.
 */
class CrudRepoRequestException(message: String, cause: Throwable? = null) : CrudRepoException(message, cause)
