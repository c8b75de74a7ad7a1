package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaKey
import de.zenlevio.utils.camelToSnakeCase

/** The attributes of a key's fields: expands business-key and descriptor fields into their atomic parts. */
fun MetaKey<*>.keyAttributes(prefix: List<String> = emptyList()): List<DescriptorAttribute> =
    fields.flatMap { it.fieldAttributes(prefix) }

fun MetaField.fieldAttributes(prefix: List<String> = emptyList()): List<DescriptorAttribute> =
    when {
        // Plain fields yield one attribute named by the snake-cased path joined with "__", for
        // example prefix [owner] and field firstName give owner__first_name.
        !isBk && !isDescriptor ->
            listOf(DescriptorAttribute((prefix + camelToSnakeCase(property.name)).joinToString("__"), this))
        else -> referencedType?.key?.keyAttributes(prefix + camelToSnakeCase(property.name)) ?: emptyList()
    }
