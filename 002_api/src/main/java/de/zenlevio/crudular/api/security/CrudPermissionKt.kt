package de.zenlevio.crudular.api.security

/**
 * Every permission string starts with this, followed by repo, type and operation.
 */
const val PERMISSION_PREFIX = "PERMISSION_CRUD"
/**
 * Stands in for any repo, type or operation in a permission string.
 */
const val PERMISSION_ALL = "ALL"
