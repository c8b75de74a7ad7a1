package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.Condition
import org.jooq.DSLContext
import org.jooq.Field
import org.jooq.Record1
import org.jooq.Select
import org.jooq.impl.DSL

/** WHERE clause for the business key, scoped by [discriminatorCondition]. */
internal fun Selection.keyCondition(key: BK<*>): Condition = DSL.and(
    selectFields.map { it.db.eq(DSL.value(it.toDb(it.keyValue(key)))) } + discriminatorCondition(),
)

/** Single-table inheritance: a subtype query additionally filters on its discriminator value. */
internal fun Selection.discriminatorCondition(): Condition {
    // With no discriminator field the type is not a single-table subtype, so the key alone
    // identifies the row.
    val discriminatorField = subject.discriminatorField
    return if (discriminatorField != null) {
        // A set discriminator field implies the type carries a single-table discriminator; the
        // non-null assertion throws if that pairing is ever broken.
        discriminatorField.eq(subject.dbMeta.singleTableDiscriminator!!.value)
    } else {
        DSL.noCondition()
    }
}

/**
 * Resolve the business key referenced by a by-value FK — either a [de.zenlevio.crudular.api.BK] already, or
 * (being tolerant) a full [de.zenlevio.crudular.api.Descriptor] reduced to its key.
 */
internal fun Any.referenceKey(dbMeta: JooqMetaData, field: MetaField): BK<*> = when (val value = this) {
    is BK<*> -> value
    is Descriptor<*, *> -> value.key()
    else -> throw CrudRepoException(
        "Cannot write reference '${dbMeta.type.entity.type.simpleName}.${field.property.name}': " +
            "a value of type '${value.javaClass.simpleName}' is neither a business key nor a descriptor.",
    )
}

/**
 * PK select for the [type] keyed by [key], with [type]'s business key walked with dotted [keyAlias] paths —
 * the key→PK sub-select used by [bkCondition] and [referenceCondition].
 */
internal fun DSLContext.keySelect(type: MetaType<HasBK<*>>, key: BK<*>, keyAlias: String): Select<Record1<Any>> {
    // The key columns may sit on joined reference tables, so the selection walks them under dotted
    // aliases rooted at keyAlias.
    val selection = Selection.keyOf(type, keyAlias)
    val from = select(selection.subject.idField).from(selection.subject.table)
    // Left joins keep the subject row when a reference is null; the key condition then decides
    // whether it matches.
    selection.joins.forEach { join ->
        from.leftJoin(join.table).on(join.idField.eq(join.joinParentField))
    }
    // Used as a scalar sub-select, so it must yield at most one id; the key plus discriminator is
    // expected to be unique.
    return from.where(selection.keyCondition(key))
}

/**
 * id = (SELECT id…WHERE key = :key) — the business-key sub-select, walking the business key with a dotted
 * [keyAlias].
 */
internal fun Selection.bkCondition(dsl: DSLContext, key: BK<*>, keyAlias: String): Condition =
    subject.idField.eq(dsl.keySelect(subject.dbMeta.type, key, keyAlias))

/** FK = (SELECT id…WHERE key = :key) — sub-select resolving a by-value reference by the referenced type's business key. */
internal fun DSLContext.referenceCondition(
    referenceField: Field<Any>,
    referencedType: MetaType<HasBK<*>>,
    value: BK<*>,
    keyAlias: String,
): Condition = referenceField.eq(keySelect(referencedType, value, keyAlias))
