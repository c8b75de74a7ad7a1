package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaSearch
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudExposure
import de.zenlevio.crudular.api.rest.EntityExposure
import de.zenlevio.crudular.api.security.CrudOperation

/**
 * Narrows this type's meta to [exposure]: the entity's and its fields' operations and the primary
 * search's `rest` flags are intersected with the exposure's grants. Returns `this` when nothing
 * changes. An exposure without entities keeps the declared operations and the primary search as they
 * are; key fields still get a granted READ switched on (see [keyOperations]).
 */
fun <E : HasBK<*>> MetaType<E>.narrowedBy(exposure: CrudExposure): MetaType<E> {
    val narrowedEntity = narrowedEntity(exposure)
    val narrowedSearch = narrowedPrimarySearch(exposure)
    // Identity, not equality: an unchanged meta comes back as the same instance, so callers can
    // detect "no narrowing" cheaply.
    if (narrowedEntity === entity && narrowedSearch === search) return this
    // The searches list holds the primary search by reference, so it is swapped by identity to
    // keep both views consistent.
    return copy(
        entity = narrowedEntity,
        search = narrowedSearch,
        searches = searches.map { if (it === search) narrowedSearch else it },
    )
}

/**
 * The primary [MetaSearch] with each field's `rest` limited by the exposure: a field stays `rest` only
 * if it declares it, the entity has the SEARCH grant and the grant's field names (if any) include it.
 * Returned unchanged when the exposure names no entities or no field changes.
 */
private fun <E : HasBK<*>> MetaType<E>.narrowedPrimarySearch(exposure: CrudExposure): MetaSearch<E> {
    if (exposure.entities.isEmpty()) return search
    val entry = exposure.entities[entity.type]
    val granted = entry?.grants(CrudOperation.SEARCH) == true
    val names = entry?.fieldNames(CrudOperation.SEARCH)
    val narrowedFields = search.fields.map { field ->
        val rest = granted && field.declaredRest && (names == null || field.property.name in names)
        if (rest == field.rest) field else field.copy(rest = rest)
    }
    // Unchanged fields were returned as the same objects by the map above, so identity shows
    // whether anything changed.
    return if (narrowedFields.zip(search.fields).all { (a, b) -> a === b }) search
    else MetaSearch(search.type, narrowedFields)
}

private fun <E : HasBK<*>> MetaType<E>.narrowedEntity(exposure: CrudExposure): MetaEntity<E> {
    val narrowsOps = exposure.entities.isNotEmpty()
    val entry = exposure.entities[entity.type]
    // An empty exposure grants every operation, while a non-empty one that omits this entity
    // grants none.
    val entityGranted = when {
        !narrowsOps -> { _: CrudOperation -> true }
        entry == null -> { _: CrudOperation -> false }
        else -> entry::grants
    }
    // Key fields bypass per-field name lists and follow only the entity grants.
    val keyFieldNames = key.fields.map { it.property.name }.toSet()

    val restOperations =
        if (!narrowsOps) entity.declaredRestOperations
        else entity.declaredRestOperations.narrowed(entityGranted)

    val fields = entity.fields.map { field ->
        val fieldOperations = when {
            // A granted READ is forced on here, so the key is readable wherever the entity is.
            field.property.name in keyFieldNames -> field.declaredRestOperations.keyOperations(entityGranted)
            !narrowsOps -> field.declaredRestOperations
            else -> field.narrowedOperations(entry)
        }
        // Copies only on a real change, which keeps the identity check below meaningful.
        if (fieldOperations == field.restOperations) field else field.copy(restOperations = fieldOperations)
    }
    val unchanged = restOperations == entity.restOperations && fields.zip(entity.fields).all { (a, b) -> a === b }
    return if (unchanged) entity else entity.copy(fields = fields, restOperations = restOperations)
}

/**
 * Reached only when the exposure names entities, so a null entry means this entity is not exposed
 * at all.
 */
private fun MetaField.narrowedOperations(entry: EntityExposure?): CrudRestOperations =
    if (entry == null) CrudRestOperations() // all off
    else declaredRestOperations.narrowed { op ->
        when (op) {
            // These operations honour the grant's field-name list.
            CrudOperation.CREATE, CrudOperation.READ, CrudOperation.UPDATE -> entry.fieldOperation(this, op)
            // Search and delete are checked only at entity level, with no field-name filter.
            CrudOperation.SEARCH, CrudOperation.DELETE -> entry.grants(op)
        }
    }

/**
 * A granted operation keeps its declared value, which may itself be [CrudRestOperations.OFF]. A denied
 * one becomes [CrudRestOperations.OFF].
 */
private fun CrudRestOperations.narrowed(granted: (CrudOperation) -> Boolean): CrudRestOperations =
    CrudRestOperations(
        create = if (granted(CrudOperation.CREATE)) create else CrudRestOperations.OFF,
        read = if (granted(CrudOperation.READ)) read else CrudRestOperations.OFF,
        search = if (granted(CrudOperation.SEARCH)) search else CrudRestOperations.OFF,
        update = if (granted(CrudOperation.UPDATE)) update else CrudRestOperations.OFF,
        delete = if (granted(CrudOperation.DELETE)) delete else CrudRestOperations.OFF,
    )

/**
 * Operations of a key field: each declared operation is kept where [granted] allows it, and a granted
 * READ is switched on even if the field declares it off.
 */
private fun CrudRestOperations.keyOperations(granted: (CrudOperation) -> Boolean): CrudRestOperations =
    CrudRestOperations(
        create = if (granted(CrudOperation.CREATE)) create else CrudRestOperations.OFF,
        read = when {
            !granted(CrudOperation.READ) -> CrudRestOperations.OFF
            // A field declared OFF becomes ON. Any other declared value is kept.
            read == CrudRestOperations.OFF -> CrudRestOperations.ON
            else -> read
        },
        search = if (granted(CrudOperation.SEARCH)) search else CrudRestOperations.OFF,
        update = if (granted(CrudOperation.UPDATE)) update else CrudRestOperations.OFF,
        delete = if (granted(CrudOperation.DELETE)) delete else CrudRestOperations.OFF,
    )

/** Whether [operation] is granted and, if the grant lists field names, covers [field]. */
private fun EntityExposure.fieldOperation(field: MetaField, operation: CrudOperation): Boolean {
    if (!grants(operation)) return false
    val names = fieldNames(operation)
    return names == null || field.property.name in names
}
