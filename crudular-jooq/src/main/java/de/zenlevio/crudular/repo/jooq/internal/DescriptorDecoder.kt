package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaKey
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.jooq.JooqDescriptorCell
import org.jooq.Record

/**
 * Build a descriptor instance from a composite (row) value. The leading values are the business-key
 * leaves, from which the key is rebuilt; the descriptive fields follow in order.
 */
internal fun decodeDescriptor(
  value: Any?,
  metaField: MetaField,
  cells: List<JooqDescriptorCell>,
): Descriptor<*, *>? {
  if (value == null) return null
  val type = metaField.referencedType ?: throw CrudRepoException(
    "Column '${metaField.repoColumn}' holds a composite value to decode as '${metaField.elementType?.simpleName ?: metaField.type.simpleName}', which resolves to no scanned @CrudEntity - without one there is no business key to rebuild it from.",
  )
  val descriptor = type.descriptor ?: throw CrudRepoException(
    "Column '${metaField.repoColumn}' is decoded into descriptors of '${type.entity.type.simpleName}', which declares no @CrudDescriptor; a composite descriptor value needs one to decode into.",
  )
  // Each component is converted by the cell at the same position; a component with no cell, or
  // whose mapper yields null, keeps its raw value.
  val values: List<Any?> = (value as Record).intoArray().mapIndexed { index, raw ->
    val mapped = cells.getOrNull(index)?.let { it.mappers.convert(raw, it.field) }
    mapped ?: raw
  }
  // A component count that does not match the flattened leaves plus the descriptive fields means the
  // stored composite type and the descriptor have drifted apart — report it, naming the type, rather
  // than rebuilding the wrong values positionally.
  if (cells.isNotEmpty() && values.size != cells.size) {
    throw CrudRepoException(
      "Column '${metaField.repoColumn}' carries ${values.size} attribute(s), but descriptor '${descriptor.type.simpleName}' " +
        "flattens to ${cells.size} (business-key leaves + descriptive fields): ${cells.joinToString { "'${it.field.property.name}'" }}. " +
        "The stored composite type and the descriptor have drifted apart - the startup verification names the type.",
    )
  }
  // The first flattened-leaf values rebuild the key, so the key leaves must lead the composite
  // value in flattened order.
  val keyValue = buildKey(type.key, values.take(type.key.flattenedFields.size).iterator())
  // The descriptive fields read from what remains after the key leaves, sharing one iterator
  // across fields so each consumes its own span.
  val leaves = values.drop(type.key.flattenedFields.size).iterator()

  val args = buildMap {
    for (keyField in type.key.fields) put(keyField.property.name, keyField.value(keyValue))
    for (descriptive in descriptor.descriptiveFields) put(descriptive.property.name, descriptiveValue(descriptive, leaves))
  }
  return descriptor.create(args)
}

/** One descriptive field from the flattened values, nullable (an absent row decodes to nulls). */
internal fun descriptiveValue(field: MetaField, cells: Iterator<Any?>): Any? {
  // A plain descriptive field takes exactly one value; when the values run out it decodes to null.
  if (!field.isBk && !field.isDescriptor) return if (cells.hasNext()) cells.next() else null

  // A nested business-key reference takes its leaves from the flattened values; a null row decodes to
  // a null field.
  val target = field.referencedType ?: return null
  // A reference always consumes as many values as its target's flattened key, even when they are
  // null, so later fields stay aligned.
  val taken = target.key.flattenedFields.map {
    if (cells.hasNext()) cells.next() else null
  }
  // An all-null span means no referenced row, so the field is null rather than a key made of
  // nulls.
  if (taken.all { it == null }) return null
  val nestedKey = buildKey(target.key, taken.iterator())
  return if (field.isDescriptor) {
    // A target without a descriptor yields null, though its key leaves have already been consumed.
    val nested = target.descriptor ?: return null
    val args = buildMap {
      for (keyField in target.key.fields) put(keyField.property.name, keyField.value(nestedKey))
      // A nested descriptor's own descriptive fields are not flattened into its composite value: the
      // nullable ones are passed as null, the others are left out of the arguments.
      for (descriptive in nested.descriptiveFields) {
        if (descriptive.property.returnType.isMarkedNullable) put(descriptive.property.name, null)
      }
    }
    nested.create(args)
  } else {
    nestedKey
  }
}

/**
 * Decode the value of one back-reference collection cell (an array or a collection of composite values)
 * into descriptor instances; elements that decode to null are skipped.
 */
internal fun decodeDescriptorList(
  value: Any?,
  metaField: MetaField,
  cells: List<JooqDescriptorCell>,
): List<Descriptor<*, *>> {
  if (value == null) return emptyList()

  val list = when (value) {
    is Array<*> -> value.asList()
    is Collection<*> -> value
    else -> throw CrudRepoException(
      "Column '${metaField.repoColumn}' holds a '${value::class.java.simpleName}', but '${metaField.property.name}' is a back-reference collection, read from a pre-aggregated array of '${metaField.referencedType?.entity?.type?.simpleName ?: metaField.elementType?.simpleName}' descriptors.",
    )
  }
  // A null element of the collection decodes to null and is dropped, so the result can be shorter
  // than the stored array.
  return list.mapNotNull { decodeDescriptor(it, metaField, cells) }
}

/**
 * Rebuild a (possibly composite) business key from [leaves], consuming them in flattened order; a nested
 * business-key field is rebuilt recursively.
 */
internal fun buildKey(
  key: MetaKey<*>,
  leaves: Iterator<Any?>,
): BK<*> {
  // The key fields are consumed in declaration order, matching the flattened order of the leaves;
  // running out of leaves throws from the iterator.
  val args = key.fields.map { keyField ->
    if (keyField.isBk) {
      // A nested business-key field recurses on the same iterator, so it takes its whole span of
      // leaves before the next field.
      val nestedKey = keyField.referencedType!!.key
      buildKey(nestedKey, leaves)
    } else {
      leaves.next()
    }
  }
  return key.create(args)
}
