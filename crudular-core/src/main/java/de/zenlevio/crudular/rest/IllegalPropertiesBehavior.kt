/*
 * Ways to handle illegal properties: ignore, log at info or warn, fail.
 */
package de.zenlevio.crudular.rest

enum class IllegalPropertiesBehavior {
    IGNORE, LOG_INFO, LOG_WARN, FAIL
}
