package de.zenlevio.crudular.api.repo

/**
 * Name used for the repository when none is given.
 */
const val CRUD_REPO_DEFAULT = "default"
/**
 * Column name used as key column when none is given.
 */
const val CRUD_REPO_DEFAULT_ID_COLUMN = "id"
