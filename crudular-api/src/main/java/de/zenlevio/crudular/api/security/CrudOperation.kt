/*
 * Lists the five operations a CrudPermission can name.
 */
package de.zenlevio.crudular.api.security

enum class CrudOperation {
    CREATE, READ, SEARCH, UPDATE, DELETE
}
