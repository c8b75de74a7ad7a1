package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudBackRef
import de.zenlevio.crudular.api.entity.ListMode
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.api.repo.CrudRepoRequestException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.DSLContext
import org.jooq.Field
import org.jooq.impl.DSL

fun DSLContext.writeBackRef(
    parent: MetaType<*>,
    field: MetaField,
    parentId: Any?,
    members: Collection<*>,
    keyAlias: String,
    idSequenceName: String,
) {
    val label = "${parent.entity.type.simpleName}.${field.property.name}"
    val backRef = writableBackRef(parent, field)
    val referencing = field.referencedType
        ?: throw CrudRepoException("Cannot write '$label': its element descriptor references no known entity.")
    // The via name is looked up on the referencing entity, not the parent, because that side
    // stores the link column.
    val via = referencing.entity.fieldsService[backRef.via]
        ?: throw CrudRepoException("Cannot write '$label': via='${backRef.via}' is no field of '${referencing.entity.type.simpleName}'.")
    // Members are mapped to keys up front, so a member that is neither a key nor an entity with
    // one fails before any SQL runs.
    val keys = members.map { it.memberKey(label) }

    when (backRef.listMode) {
        ListMode.SET_NULL -> setNullMembership(label, referencing, via, parentId, keys, keyAlias)
        ListMode.RELATION, ListMode.RELATION_DESTRUCTIVE -> relationMembership(referencing, via, parentId, keys, keyAlias, idSequenceName)
        // READ_ONLY never reaches here, since writableBackRef has already thrown, but the when
        // must stay exhaustive.
        ListMode.READ_ONLY -> {}
    }
}

fun writableBackRef(parent: MetaType<*>, field: MetaField): CrudBackRef {
    val backRef = field.backRef
    // Both a missing @CrudBackRef and an explicit READ_ONLY mode are rejected; only the first adds
    // the hint about no write mode.
    return backRef?.takeIf { it.listMode != ListMode.READ_ONLY } ?: throw CrudRepoRequestException(
        "Cannot write '${parent.entity.type.simpleName}.${field.property.name}': the back-reference " +
            "collection is read-only${backRef?.let { "" } ?: " (no @CrudBackRef declares a write mode)"}. " +
            "Declare @CrudBackRef(via = \"…\", listMode = …) to make it writable, or change membership " +
            "through the referencing entity."
    )
}

/** The business key of a collection member, given either as the key itself or as an entity carrying one. */
private fun Any?.memberKey(label: String): BK<*> = when (this) {
    is BK<*> -> this
    is HasBK<*> -> key()
    else -> throw CrudRepoException(
        "Cannot write '$label': a member of type '${this?.javaClass?.simpleName ?: "null"}' is neither a descriptor nor a business key."
    )
}

/**
 * SET_NULL: [via] stores the owner. Members must be referenced entries; we LINK to them (set their [via]) and
 * UNLINK (set [via] to null) the members that leave the collection — we never create or delete children here.
 */
private fun DSLContext.setNullMembership(
    label: String,
    referencing: MetaType<*>,
    via: MetaField,
    parentId: Any?,
    keys: List<BK<*>>,
    keyAlias: String,
) {
    val child = referencing.dbMeta()
    val viaCol = child.column(via.repoColumn)
    val idCol = child.column(child.idField)

    // All members are resolved before any UPDATE, so a missing key aborts the write before
    // anything is unlinked.
    val memberIds = keys.map { key ->
        idOf(referencing, key, keyAlias)
            ?: throw CrudRepoRequestException(
                "Cannot write '$label': '${referencing.entity.type.simpleName}' $key does not exist; a member of " +
                    "this collection is an existing row whose reference is moved, not one this write creates."
            )
    }

    // UNLINK: rows currently pointing at the parent that are no longer members.
    detach(child, viaCol, idCol, parentId, memberIds)
    // LINK: the members now belong to the parent.
    if (memberIds.isNotEmpty()) {
        // The UPDATE runs after detach, so rows still linked to the parent are never cleared
        // again; an empty member list leaves the parent with no children.
        update(child.table).set(child.values(viaCol to parentId)).where(idCol.`in`(memberIds)).execute()
    }
}

private fun DSLContext.detach(child: JooqMetaData, viaCol: Field<Any>, idCol: Field<Any>, parentId: Any?, memberIds: List<Any>) {
    // With no members, noCondition makes detach unlink every row pointing at the parent; an empty
    // NOT IN list is never generated.
    val dropped = if (memberIds.isEmpty()) DSL.noCondition() else idCol.notIn(memberIds)
    update(child.table).set(child.values(viaCol to null)).where(viaCol.eq(parentId).and(dropped)).execute()
}

/**
 * RELATION / RELATION_DESTRUCTIVE: the join entity owns its link to the parent through [via], so membership is
 * rows of that join entity. The given set is **wholly authoritative** — rows linked to the parent that match
 * none of the given keys are removed. Keys without an existing row get a join row inserted.
 */
private fun DSLContext.relationMembership(
    referencing: MetaType<*>,
    via: MetaField,
    parentId: Any?,
    keys: List<BK<*>>,
    keyAlias: String,
    idSequenceName: String,
) {
    val link = referencing.dbMeta()
    val viaCol = link.column(via.repoColumn)
    val idCol = link.column(link.idField)

    // Duplicate keys collapse in associateWith, so each missing key inserts only one join row.
    val existing = keys.associateWith { idOf(referencing, it, keyAlias) }
    val kept = existing.values.filterNotNull()
    // Wholly authoritative: drop linked rows that are not in the given set.
    val dropped = if (kept.isEmpty()) DSL.noCondition() else idCol.notIn(kept)
    // An empty kept list deletes every join row of the parent, so passing an empty collection
    // clears the membership.
    deleteFrom(link.table).where(viaCol.eq(parentId).and(dropped)).execute()

    // Add a join row for each key that has none yet.
    existing.filterValues { it == null }.keys.forEach { key ->
        insertLink(link, key, via, parentId, keyAlias, idSequenceName)
    }
}

/**
 * Insert a join-entity row for member [key]: a fresh `NEXTVAL` id, version 1, the discriminator of a
 * single-table join, its [via] column bound to the parent, and each remaining business-key part resolved from
 * [key] (referencing parts as a sub-select of their id, others through the column's write mappers).
 */
private fun DSLContext.insertLink(link: JooqMetaData, key: BK<*>, via: MetaField, parentId: Any?, keyAlias: String, idSequenceName: String) {
    val values = buildMap<Field<*>, Any?> {
        // The id is drawn from the named sequence within the insert itself, so no id is read back
        // first.
        put(link.column(link.idField), DSL.sequence(DSL.name(idSequenceName)).nextval())
        // New join rows start at version 1; updates then add 1 through values.
        link.versionColumn?.let { put(it, 1) }
        link.singleTableDiscriminator?.let { put(link.column(it.field), it.value) }
        for (field in link.type.key.fields) {
            val column = link.column(field.repoColumn)
            val value = when {
                // The via part is bound to the parent id directly rather than resolved from the
                // member key.
                field.repoColumn == via.repoColumn -> parentId
                else -> {
                    val part = field.value(key)
                        ?: throw CrudRepoRequestException(
                            "Cannot add '${link.type.entity.type.simpleName}' $key: its key part '${field.property.name}' is absent."
                        )
                    val referenced = field.referencedType
                    // A referencing key part becomes a sub-select of the referenced row's id, so
                    // the referenced row must already exist or the insert gets no id.
                    if (referenced != null)
                        @Suppress("UNCHECKED_CAST")
                        keySelect(referenced as MetaType<HasBK<*>>, part.referenceKey(link, field), keyAlias)
                    else
                        (link.writeMappers[field.repoColumn] ?: emptyList()).convert(part, field)
                }
            }
            put(column, value)
        }
    }
    insertInto(link.table).set(values).execute()
}

/** The identity value of the [type] row matching the business key [key], or null when it does not exist. */
private fun DSLContext.idOf(type: MetaType<*>, key: BK<*>, keyAlias: String): Any? =
    @Suppress("UNCHECKED_CAST")
    keySelect(type as MetaType<HasBK<*>>, key, keyAlias).fetchOne()?.value1()

/** The column [name] of this table; a [CrudRepoException] when the table has no such column. */
private fun JooqMetaData.column(name: String): Field<Any> =
    table.field(name)?.any()
        ?: throw CrudRepoException("No column '$name' in table '${table.name}'.")

/** [assignments] plus the optimistic-locking `version + 1` increment when the entity is versioned. */
private fun JooqMetaData.values(vararg assignments: Pair<Field<*>, Any?>): Map<Field<*>, Any?> = buildMap {
    putAll(assignments)
    // Every UPDATE built here bumps the version, including rows only unlinked by detach.
    versionColumn?.let { this[it] = it.add(1) }
}
