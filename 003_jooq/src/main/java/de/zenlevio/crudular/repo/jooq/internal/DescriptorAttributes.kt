package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaKey
import de.zenlevio.utils.camelToSnakeCase

/** The attributes of a key's fields: expands business-key and descriptor fields into their atomic parts. */
fun keyAttributes(key: MetaKey<*>, prefix: List<String> = emptyList()): List<DescriptorAttribute> =
    key.fields.flatMap { fieldAttributes(it, prefix) }

fun fieldAttributes(field: MetaField, prefix: List<String> = emptyList()): List<DescriptorAttribute> =
    when {
        // Plain fields yield one attribute named by the snake-cased path joined with "__", for
        // example prefix [owner] and field firstName give owner__first_name.
        !field.isBk && !field.isDescriptor ->
            listOf(DescriptorAttribute((prefix + camelToSnakeCase(field.property.name)).joinToString("__"), field))
        else -> field.referencedType?.key?.let { keyAttributes(it, prefix + camelToSnakeCase(field.property.name)) } ?: emptyList()
    }
