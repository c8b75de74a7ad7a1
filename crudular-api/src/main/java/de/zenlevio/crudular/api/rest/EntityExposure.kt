/*
 * Describes what one entity exposes and how two such descriptions combine; grants and fieldNames
 * read the operations map, and merge unions two exposures while keeping any unrestricted side
 * unrestricted.
 */
package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.security.CrudOperation
import kotlin.reflect.KProperty1

/**
 * What one entity exposes. A `null` operations map or field set means unrestricted.
 */
data class EntityExposure(
    val type: Class<*>,
    val operations: Map<CrudOperation, Set<KProperty1<*, *>>?>?,
    val primarySearch: Class<out Search<*>>?,
) {
    fun grants(operation: CrudOperation): Boolean = operations == null || operation in operations

    /**
     * Returns null when the map is null, lacks the operation or maps it to null; e.g. READ to
     * {title} gives {"title"}.
     */
    fun fieldNames(operation: CrudOperation): Set<String>? =
        operations?.get(operation)?.map { it.name }?.toSet()

    /**
     * Merges another exposure of the same entity. A conflicting custom search class drops the path with an
     * issue instead of choosing a winner.
     */
    internal fun merge(other: EntityExposure, onIssue: (ExposureIssue) -> Unit): EntityExposure {
        // One unrestricted side makes the whole result unrestricted; e.g. {READ: {a}} merged with
        // null gives null.
        val mergedOperations = if (operations == null || other.operations == null) null else
            (operations.keys + other.operations.keys).associateWith { op ->
                when {
                    op !in operations -> other.operations.getValue(op)
                    op !in other.operations -> operations.getValue(op)
                    // Both present: null on either side wins, else sets union, so READ {a} and
                    // READ {b} give {a, b}.
                    operations.getValue(op) == null || other.operations.getValue(op) == null -> null
                    else -> operations.getValue(op)!! + other.operations.getValue(op)!!
                }
            }
        // One set class fills in for a missing one; two equal classes stay.
        val mergedSearch = when {
            primarySearch == null -> other.primarySearch
            other.primarySearch == null -> primarySearch
            primarySearch == other.primarySearch -> primarySearch
            else -> {
                onIssue(ExposureIssue(
                    "Two sources choose different searchCustom classes for ${type.name}: " +
                        "${primarySearch.name} and ${other.primarySearch.name}; the conventional class serves.",
                    type
                ))
                // Neither class is chosen, so the entity falls back to the conventional search.
                null
            }
        }
        return EntityExposure(type, mergedOperations, mergedSearch)
    }
}
