/*
 * Holds a mutable list of package names, empty by default.
 */
package de.zenlevio.crudular.meta

open class CrudModelProperties(
    var packages: List<String> = listOf()
)
