/*
 * Builds the column-to-value map for inserting one entity and runs the INSERT, reading back the
 * generated id. insertValues sets the id from the named sequence's nextval, the version column to
 * 1 and the single-table discriminator, then adds each mapped property. insertReturningId wraps
 * that map in insertInto with returningResult on the id column and throws CrudRepoException when
 * no id comes back. Reference properties are written as the keySelect result for the referenced
 * type and key; other values pass through the column's write mappers.
 */
package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.DSLContext
import org.jooq.Field
import org.jooq.impl.DSL

/**
 * INSERT of [entity] returning the generated id: the id through the sequence, the version at 1, the
 * single-table discriminator and every mapped column, excluding DB-managed fields and back-references.
 */
internal fun DSLContext.insertReturningId(
  dbMeta: JooqMetaData,
  entity: HasBK<*>,
  idSequenceName: String,
  keyAlias: String,
): Long {
  val table = dbMeta.table
  val idField = table.field(dbMeta.idField)!!
  return insertInto(table)
    .set(insertValues(dbMeta, entity, idSequenceName, keyAlias))
    .returningResult(idField)
    .fetchOneInto(Long::class.java)
    ?: throw CrudRepoException("Insert of '${dbMeta.type.entity.type.simpleName}' did not return an id.")
}

/** See [insertReturningId]. The values of the statement as a column map. */
internal fun DSLContext.insertValues(
  dbMeta: JooqMetaData,
  entity: HasBK<*>,
  idSequenceName: String,
  keyAlias: String,
): Map<Field<*>, Any?> {
  val table = dbMeta.table
  val singleTableDiscriminator = dbMeta.singleTableDiscriminator

  val values = mutableMapOf<Field<*>, Any?>()
  val idField = table.field(dbMeta.idField)!!
  // The id is not read from the entity; the database draws it from the sequence when the statement
  // runs.
  values[idField] = DSL.sequence(DSL.name(idSequenceName)).nextval()

  val entityVersionField = dbMeta.versionColumn
  if (entityVersionField != null) values[entityVersionField] = 1
  if (singleTableDiscriminator != null) {
    val field = table.field(singleTableDiscriminator.field)!!
    values[field] = singleTableDiscriminator.value
  }

  // Columns set above, plus database-managed ones, are skipped in the loop so the earlier entries
  // are not overwritten.
  val fieldsToExclude = setOfNotNull(
    dbMeta.idField,
    dbMeta.versionField,
    singleTableDiscriminator?.field,
  ) + dbMeta.type.entity.fields.filter { it.dbManaged }.map { it.repoColumn }

  for ((repoColumn, metaField) in dbMeta.type.entity.fieldsRepo) {
    if (repoColumn in fieldsToExclude || metaField.isBackRef) continue
    // Null property values and columns with no known table field are left out of the statement,
    // not written as null.
    val value = metaField.value(entity) ?: continue
    val dbField = dbMeta.fields[repoColumn] ?: continue
    val reference = metaField.referencedType
    val out = if (reference != null) {
      @Suppress("UNCHECKED_CAST")
      keySelect(reference as MetaType<HasBK<*>>, value.referenceKey(dbMeta, metaField), keyAlias)
    } else {
      // A column without registered write mappers still goes through convert, with an empty list.
      val mappers = dbMeta.writeMappers[repoColumn] ?: emptyList()
      mappers.convert(value, metaField)
    }
    values[dbField] = out
  }
  return values
}
