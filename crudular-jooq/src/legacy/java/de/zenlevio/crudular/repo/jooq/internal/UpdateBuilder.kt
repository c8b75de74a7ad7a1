/*
 * Builds and runs one SQL UPDATE for the row matched by a business key. updateByKey takes its SET
 * map from updateValues and filters the id column against keySelect's result. updateValues
 * resolves each patch to a column and value, throwing CrudRepoException for an unknown property or
 * column.
 */
package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.DSLContext
import org.jooq.Field

internal fun DSLContext.updateByKey(dbMeta: JooqMetaData, patches: FieldPatches<*>, key: BK<*>, keyAlias: String): Int {
    // Returns the affected row count from execute.
    return update(dbMeta.table)
        .set(updateValues(dbMeta, patches, keyAlias))
        .where(dbMeta.table.field(dbMeta.idField)!!.any().eq(keySelect(dbMeta.type, key, keyAlias)))
        .execute()
}

private fun DSLContext.updateValues(dbMeta: JooqMetaData, patches: FieldPatches<*>, keyAlias: String): Map<Field<*>, Any?> =
    patches.associate { patch ->
        val field = dbMeta.type.entity.fieldsService[patch.property.name]
            ?: throw CrudRepoException("No field '${patch.property.name}' on '${dbMeta.type.entity.type.simpleName}'")
        val dbField = dbMeta.fields[field.repoColumn]
            ?: throw CrudRepoException("No column '${field.repoColumn}' in table '${dbMeta.table.name}'")
        val referenced = field.referencedType
        val value: Any? = if (referenced != null) {
            // A null key for a referenced type writes null and skips keySelect.
            val key = patch.value as BK<*>? ?: return@associate (dbField to null)
            keySelect(referenced, key, keyAlias)
        } else {
            (dbMeta.writeMappers[field.repoColumn] ?: emptyList())
                .convert(patch.value, field)
        }
        // associate keeps the last value when two patches map to the same column.
        dbField to value
    }.let { values ->
        // Increment the version column, if the table has one
        dbMeta.versionColumn?.let { version -> values + (version to version.add(1)) } ?: values
    }
