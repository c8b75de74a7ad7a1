package de.zenlevio.crudular.repo.jooq.internal

import org.jooq.DSLContext
import org.jooq.Record
import org.jooq.SelectJoinStep

/**
 * Select of this selection's columns from its table, left-joining every table of [Selection.joins].
 */
internal fun Selection.selectQuery(dsl: DSLContext): SelectJoinStep<Record> = run {
    val from = dsl.select(columns).from(subject.table)
    // Left joins keep subject rows whose references are null, leaving the joined columns null.
    joins.forEach { join ->
        from.leftJoin(join.table).on(join.idField.eq(join.joinParentField))
    }
    from
}
