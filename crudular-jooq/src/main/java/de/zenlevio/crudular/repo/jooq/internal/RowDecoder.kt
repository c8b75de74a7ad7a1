package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.data.readResultList
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.CrudRepoException
import org.jooq.Record
import org.jooq.RecordMapper
import org.jooq.Result

/**
 * Assembles the [ReadResult] for a row of a query [selection]. Joined tables are resolved first, going backwards
 * through the joins, so the keys and descriptors of resolved joins are available to the objects referencing them.
 */
internal fun <E : HasBK<out K>, K : BK<*>> Record.toReadResult(
  selection: Selection,
): ReadResult<E, K> {
  val keys = mutableMapOf<String, BK<*>>()
  val descriptors = mutableMapOf<String, Descriptor<*, *>>()
  val entities = mutableMapOf<Expand, HasBK<*>>()
  var index = 0
  // Reversed so a join's key is in keys before any earlier table, or the subject, reads it through
  // forFields.
  for (table in selection.joins.asReversed()) {
    val values = readValues(table, index)
    // Values are read positionally, so this offset must advance by every table's value count, even
    // NONE tables, to stay in step with the select list.
    index += table.valueFields.size
    when (table.mode) {
      SelectMode.KEY -> createKey(table, keys, values)?.let {
        keys[table.alias] = it
      }
      SelectMode.FULL -> createEntity(table, keys, descriptors, values)?.let {
        table.expand?.let { expand -> entities[expand] = it }

        keys[table.alias] = it.key()
      }
      SelectMode.DESCRIPTOR -> createDescriptor(table, keys, values)?.let {
        descriptors[table.descriptorAlias] = it
        // putIfAbsent keeps a key already set by a KEY or FULL join under the same alias; the
        // descriptor only supplies one when none exists.
        keys.putIfAbsent(table.descriptorAlias, it.key())
      }
      SelectMode.NONE -> Unit
    }
  }
  // The subject's values come last in the record, after all joined tables.
  val root = createEntity(selection.subject, keys, descriptors, readValues(selection.subject, index)) as E
  return ReadResult(root, entities)
}

/** Decodes all records of this result into a [ReadResultList] for the page of [search]. */
internal fun <E : HasBK<out K>, K : BK<*>> Result<Record>.toReadResultList(
  selection: Selection,
  search: Search<*>,
): ReadResultList<E, K> {
  val pageSize = search.pageSize
  val jitter = search.jitter
  return readResultList(pageSize, jitter, map(RecordMapper<Record, ReadResult<E, K>> { it.toReadResult(selection) }))
}

private fun Record.readValues(table: SelectTable, start: Int): Map<String, Any?> {
  var i = start
  // Each field consumes one column in order, so valueFields must match the selected columns one to
  // one.
  return table.valueFields.associate { it.resultKey to it.fromDb(this[i++]) }
}

private fun createKey(table: SelectTable, keys: Map<String, BK<*>>, values: Map<String, Any?>): BK<*>? {
  val key = table.dbMeta.type.key
  val args = values + keys.forFields(key.relFields, table)
  // an incomplete key means there is no key
  return if (args.any { it.value == null }) null else key.create(args) as BK<*>
}

private fun createEntity(table: SelectTable, keys: Map<String, BK<*>>, descriptors: Map<String, Descriptor<*, *>>, values: Map<String, Any?>): HasBK<*>? {
  val entity = table.dbMeta.type.entity
  val args = values + keys.forFields(entity.relFields, table) + descriptors.forFields(entity.nestedFields, table)
  // A row whose fields are all null comes from an outer join that found nothing, so no entity is
  // created.
  if (args.values.all { it == null }) return null
  // every set reference to a nested descriptor must have found its descriptor row
  entity.nestedFields.forEach { field -> requireDescriptorRow(table, field, keys, descriptors) }
  return entity.create(args) as HasBK<*>
}

// throws when a reference is set but the descriptor source has no row for it;
// a present descriptor or an unset reference passes
private fun requireDescriptorRow(table: SelectTable, field: MetaField, keys: Map<String, BK<*>>, descriptors: Map<String, Descriptor<*, *>>) {
  // Root fields are keyed by bare property name, joined ones by "alias.property", matching
  // forFields.
  val alias = if (table.parent == null) field.property.name else "${table.alias}.${field.property.name}"
  if (descriptors[alias] != null) return
  val key = keys[alias] ?: return
  val referenced = field.referencedType ?: return
  val source = referenced.dbMeta().descriptorData?.source?.name ?: return

  throw CrudRepoException(
    "Entity '${table.dbMeta.type.entity.type.simpleName}' references $key through '${field.property.name}', " +
      "but '$source' has no row for it, so its descriptor '${referenced.descriptor?.type?.simpleName}' cannot be read. " +
      "A descriptor's backing view must cover every row of the entity it describes - a join that drops rows, " +
      "or a filtering 'where', is the usual reason it does not.",
  )
}

private fun createDescriptor(table: SelectTable, keys: Map<String, BK<*>>, values: Map<String, Any?>): Descriptor<*, *>? {
  val descriptorData = table.descriptorData!!
  // A descriptor stored in a UDT column arrives already decoded as the single value.
  if (descriptorData.udtColumn != null) return values.values.firstOrNull() as Descriptor<*, *>?
  val descriptor = descriptorData.descriptor
  val metaKey = table.dbMeta.type.key
  val keyNames = metaKey.fields.map { it.property.name }.toSet()
  // Only key columns feed the key; a null among them means the descriptor row is absent and yields
  // null.
  val key = createKey(table, keys, values.filterKeys { it in keyNames }) ?: return null
  val keyHolder = metaKey.fields.associate { it.property.name to it.value(key) }
  val descriptive = descriptor.descriptiveFields.associate { field ->
    val columns = descriptorData.descriptiveColumns[field.property.name].orEmpty()
    field.property.name to descriptiveValue(field, columns.map { values[it] }.iterator())
  }
  return descriptor.create(keyHolder + descriptive) as Descriptor<*, *>
}

/** Picks the values for [fields] of [table] from this map, which is keyed by alias, and returns them keyed by property name. */
private fun <V> Map<String, V>.forFields(fields: List<MetaField>, table: SelectTable): Map<String, V?> =
  fields.associate {
    // For example, a field "owner" of a joined table with alias "t1" is looked up as "t1.owner".
    val fieldKey = if (table.parent == null) it.property.name else "${table.alias}.${it.property.name}"
    it.property.name to this[fieldKey]
  }
