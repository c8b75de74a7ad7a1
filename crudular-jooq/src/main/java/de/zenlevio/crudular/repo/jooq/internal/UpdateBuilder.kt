package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.DSLContext
import org.jooq.Field
import org.jooq.impl.DSL

/**
 * Executes the partial update. Only the columns the patch set (plus the bumped version column)
 * are written. With an [expectedVersion], only a row still at that version is updated. Returns the
 * number of affected `main` rows.
 */
public fun DSLContext.updateByKey(dbMeta: JooqMetaData, patches: FieldPatches<*>, key: BK<*>, keyAlias: String, expectedVersion: Any? = null): Int =
    update(dbMeta.table)
        .set(updateValues(dbMeta, patches, keyAlias))
        .where(dbMeta.table.field(dbMeta.idField)!!.any().eq(keySelect(dbMeta.type, key, keyAlias)))
        .and(if (expectedVersion == null) DSL.noCondition() else dbMeta.versionColumn!!.any().eq(expectedVersion))
        .execute()

/**
 * Maps the [patches] to the `main`-table column assignments, plus the bumped version column.
 * Reference properties are written as a key subquery on the target type (or null when no key
 * can be derived); everything else is resolved to its column and passed through its write mappers.
 */
internal fun DSLContext.updateValues(
    dbMeta: JooqMetaData,
    patches: FieldPatches<*>,
    keyAlias: String,
): Map<Field<*>, Any?> {
    // An insertion-ordered map keeps the SET clause in patch order; a later patch for the same
    // column overwrites the earlier one.
    val values = LinkedHashMap<Field<*>, Any?>()
    for (patch in patches) {
        // Patches resolve by property name among the service fields. An unknown name throws while
        // the map is being built, before any statement runs.
        val field = dbMeta.type.entity.fieldsService[patch.property.name]
            ?: throw CrudRepoException("No field '${patch.property.name}' on '${dbMeta.type.entity.type.simpleName}'")
        // Back-references have no column of their own, so they are rejected before any column
        // lookup.
        if (field.isBackRef) {
            throw CrudRepoException(
                "Cannot write '${dbMeta.type.entity.type.simpleName}.${patch.property.name}' as a column: " +
                    "it is a back-reference collection, written through the referencing rows."
            )
        }
        // The column is resolved through the table's field map. A field with no mapped column
        // fails the update rather than being skipped.
        val dbField = dbMeta.fields[field.repoColumn]
            ?: throw CrudRepoException("No column '${field.repoColumn}' in table '${dbMeta.table.name}'")
        val referenced = field.referencedType
        val column: Any? = if (referenced != null) {
            // A null patch value, or one with no derivable key, writes null to the reference
            // column instead of a subquery.
            val targetKey = patch.value?.referenceKey(dbMeta, field)
            // The nested key subquery on the referenced type reuses the same keyAlias.
            @Suppress("UNCHECKED_CAST")
            if (targetKey != null) keySelect(referenced as MetaType<HasBK<*>>, targetKey, keyAlias) else null
        } else {
            // Columns without registered write mappers pass through an empty mapper list.
            dbMeta.writeMappers[field.repoColumn].orEmpty().convert(patch.value, field)
        }
        // Entries are keyed by the table's field object, so two properties mapped to one column
        // leave only the later value.
        values[dbField] = column
    }
    // The version column is set to its own current value plus one inside the statement, so the
    // bump happens in the database and is added even when no patch touched it.
    dbMeta.versionColumn?.let { values[it] = it.add(1) }
    return values
}
