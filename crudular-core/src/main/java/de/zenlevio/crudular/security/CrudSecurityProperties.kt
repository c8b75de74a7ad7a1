/*
 * Declares an empty open class with no members, which other classes may extend.
 */
package de.zenlevio.crudular.security

open class CrudSecurityProperties
