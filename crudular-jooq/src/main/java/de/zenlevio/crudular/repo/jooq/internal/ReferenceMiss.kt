package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.CrudRepoRequestException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import java.sql.SQLException

// SQLSTATE 23502 (not_null_violation)
private const val NOT_NULL_VIOLATION = "23502"

// "... null value in column \"parent_id\" of relation ..."
private val violatedColumn = Regex("""column "([^"]+)"""")

/**
 * Runs [block] and translates a [NOT_NULL_VIOLATION] on a reference column into a
 * [CrudRepoRequestException] naming the missing referenced row - see [referenceMiss].
 * Any other failure is thrown again unchanged.
 */
fun <T> JooqMetaData.translatingReferenceMiss(
  referenceValue: (MetaField) -> Any?,
  block: () -> T,
): T {
  try {
    return block()
  } catch (e: RuntimeException) {
    // Only failures that can be traced to a missing referenced row are replaced; the original
    // stays attached as cause.
    throw referenceMiss(e, referenceValue) ?: e
  }
}

// the violated column tells which outgoing reference points to a row that is not there
private fun JooqMetaData.referenceMiss(e: RuntimeException, referenceValue: (MetaField) -> Any?): CrudRepoRequestException? {
  // Walks the cause chain until a cause is null or refers to itself, so a self-referencing cause
  // cannot loop forever.
  val violation = generateSequence<Throwable>(e) { it.cause?.takeIf { cause -> cause !== it } }
    .filterIsInstance<SQLException>().firstOrNull { it.sqlState == NOT_NULL_VIOLATION }
    ?: return null
  // Without a quoted column name in the message the violation cannot be tied to a reference, so
  // the original failure is rethrown.
  val column = violatedColumn.find(violation.message.orEmpty())?.groupValues?.get(1) ?: return null
  val field = type.entity.fieldsRepo[column] ?: return null
  val referenced = field.referencedType ?: return null
  // A null reference value means the null was never a lookup miss, so it is left as the database
  // reported it.
  val key = referenceValue(field)?.referenceKey(this, field) ?: return null
  return CrudRepoRequestException(
    "Reference '${field.property.name}' of '${type.entity.repo}/${type.entity.restPath}' points to " +
      "'${referenced.entity.repo}/${referenced.entity.restPath}' $key, which does not exist.",
    e,
  )
}
