package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType
import org.jooq.Field
import org.jooq.SortField
import org.jooq.SortOrder
import org.jooq.impl.DSL

/**
 * ORDER BY: the search's [Search.Order]s (root and/or dotted reference paths) that resolve to a column, then the
 * id as a total tie-breaker.
 */
internal fun Selection.orderBy(search: Search<*>): List<SortField<*>> = buildList {
    search.orderBy.orEmpty().forEach { order ->
        val field = orderField(order) ?: return@forEach
        // Mapping by enum name requires every Search.Direction name to exist in SortOrder, or
        // valueOf throws.
        add(field.sort(SortOrder.valueOf(order.direction.name)))
    }
    // Appended last so rows equal on every requested column still get a stable order, which pivot
    // paging relies on.
    add(subject.idField.sort(SortOrder.ASC)) // total tie-breaker
}

/** Dotted property path of this order, used as its column label. */
internal fun Search.Order.pathLabel(): String = path.joinToString(".") { it.name }

/** Column for [order], or null if its path does not resolve to a column. */
internal fun Selection.orderField(order: Search.Order): Field<Any>? {
    val segments = order.path.map { it.name }
    // An empty path names no column; dropping it keeps the rest of the ordering intact.
    if (segments.isEmpty()) {
        return null
    }
    if (segments.size == 1) {
        val propertyName = segments.first()
        val repoColumn = subject.dbMeta.type.entity.fieldsService[propertyName]?.repoColumn ?: return null
        // Qualified with the subject alias so a same-named column on a joined table cannot make
        // the reference ambiguous.
        return DSL.field(DSL.name(subject.alias, repoColumn)).any()
    }

    // Dotted: walk the properties from the root; the joined column lives on the entity behind the property before the
    // trailing segment. An unknown property or intermediate non-relation leaves this order "not joinable": skip it.
    var entity: MetaType<*>? = subject.dbMeta.type
    for (segment in segments.dropLast(1)) {
        entity = entity?.entity?.fieldsService?.get(segment)?.let { if (it.isReferenceJoin) it.referencedType else null }
            ?: return null
    }
    val repoColumn = entity?.entity?.fieldsService?.get(segments.last())?.repoColumn ?: return null
    // The joined table is aliased by its dotted path, e.g. "owner.address" for path
    // owner.address.city.
    val intermediate = segments.dropLast(1).joinToString(".")
    // For a path a.b.c, the column c is read from the table aliased "a.b".
    return DSL.field(DSL.name(intermediate, repoColumn)).any()
}
