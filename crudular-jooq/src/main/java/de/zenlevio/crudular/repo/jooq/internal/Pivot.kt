package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.data.Search
import org.jooq.Condition
import org.jooq.DSLContext
import org.jooq.Record
import org.jooq.Select
import org.jooq.SelectJoinStep
import org.jooq.impl.DSL

/**
 * Select of this selection's columns from the subject table and its joins. When the search is anchored to a pivot,
 * the pivot CTE ([pivotCteQuery]) is prepended and added to the FROM clause.
 */
internal fun Selection.searchFrom(
    dsl: DSLContext,
    search: Search<*>,
    keyAlias: String,
    pivotAlias: String,
): SelectJoinStep<Record> = run {
    // Without a pivot the plain select is used, so paging starts from the first row.
    val pivotKey = search.pivotKey
    val from: SelectJoinStep<Record> = if (pivotKey == null) {
        dsl.select(columns).from(subject.table)
    } else {
        // The one-row CTE is cross-joined with the subject table so every row can compare against
        // the pivot's sort values.
        dsl.with(pivotAlias)
            .`as`(pivotCteQuery(dsl, search, pivotKey, keyAlias))
            .select(columns)
            .from(DSL.table(DSL.name(pivotAlias)), subject.table)
    }
    joins.forEach { join -> from.leftJoin(join.table).on(join.idField.eq(join.joinParentField)) }
    from
}

/**
 * Pivot CTE: the sort values (labelled by [pathLabel]) and the id of the single row keyed by [pivotKey].
 */
private fun Selection.pivotCteQuery(
    dsl: DSLContext,
    search: Search<*>,
    pivotKey: BK<*>,
    keyAlias: String,
): Select<Record> {
    // Orders whose path resolves to no column are dropped here exactly as in pivotCondition,
    // keeping the CTE labels and comparison branches aligned.
    val sortFields = search.orderBy.orEmpty().mapNotNull { order ->
        orderField(order)?.`as`(order.pathLabel())
    }
    val from = dsl.select(sortFields + subject.idField.`as`(subject.dbMeta.idField))
        .from(subject.table)
    joins.forEach { join -> from.leftJoin(join.table).on(join.idField.eq(join.joinParentField)) }
    // If no row has the key, the CTE is empty and the cross join yields no rows at all.
    return from.where(subject.idField.eq(dsl.keySelect(subject.dbMeta.type, pivotKey, keyAlias)))
}

/**
 * WHERE clause for pivot-anchored search: the pivot row and the rows after it in the sort order —
 * `(o1 > p1) OR (o1 = p1 AND o2 > p2) OR … OR (id = pivotId)`, with `<` for descending fields.
 */
internal fun Selection.pivotCondition(search: Search<*>, pivotAlias: String): Condition {
    if (search.pivotKey == null) {
        return DSL.noCondition()
    }
    // The id column keeps its own name in the CTE, so it is read back under
    // subject.dbMeta.idField.
    val pivotId = DSL.field(DSL.name(pivotAlias, subject.dbMeta.idField)).any()
    val branches = search.orderBy.orEmpty()
        .mapNotNull { order -> orderField(order)?.let { Triple(it, DSL.field(DSL.name(pivotAlias, order.pathLabel())).any(), order.direction) } } +
        Triple(subject.idField, pivotId, Search.Direction.ASC)
    val terms = mutableListOf<Condition>()
    return terms.run {
        val greater = branches.map { (column, pivotValue, direction) ->
            // Branch i beats the pivot when all earlier columns equal it and column i beats it strictly in its
            // sort direction; the id tie-break decides the rest.
            val beats = if (direction == Search.Direction.ASC) column.gt(pivotValue) else column.lt(pivotValue)
            // The condition is built from the equalities collected so far, before this column's
            // own equality is added for later branches.
            DSL.and(terms + beats).also { add(column.eq(pivotValue)) }
        }
        // The equality on id keeps the pivot row itself in the result; without it only rows
        // strictly after it would match.
        DSL.or(greater + subject.idField.eq(pivotId))
    }
}
