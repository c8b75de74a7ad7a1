@file:JvmName("SelectionKt")

package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.repo.jooq.JooqBinding
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.Field
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

/**
 * Suffix appended to an alias to name a separate descriptor alias.
 */
const val DESCRIPTOR_ALIAS_SUFFIX = "#d"

/** Widens any jOOQ field reference to `Field<Any>`. */
@Suppress("UNCHECKED_CAST")
fun Field<*>.any(): Field<Any> = this as Field<Any>

/** The jOOQ metadata from this type's repository binding. */
fun MetaType<*>.dbMeta(): JooqMetaData = (repoBinding as JooqBinding).dbMeta

/** The declared entity value → stored row value; the value itself when no mapper applies or the mapper
 *  yields null. */
@Suppress("UNCHECKED_CAST")
fun List<RepoValueMapper<*, *>>.convert(value: Any?, metaField: MetaField): Any? =
    if (value == null) null else (this as List<RepoValueMapper<Any, Any>>).firstOrNull { it.applicable(value, metaField) }?.map(value, metaField) ?: value

/** The value of this field from [key]: navigated via [MetaField.value] when the getter's receiver accepts
 *  [key]; [key] itself when it already is of the property's type; otherwise read by property name off
 *  [key]'s runtime class, falling back to [MetaField.value] when no such property exists. */
fun MetaField.keyValue(key: Any): Any? {
    val declared = property.getter.parameters.firstOrNull()?.type?.classifier as? KClass<*>
    // A null classifier, or a key the getter accepts directly, goes through the regular accessor.
    if (declared == null || declared.isInstance(key)) return value(key)
    val declaredField = property.returnType.classifier as? KClass<*>
    // The key is already the property's value, e.g. a bare id passed where the id field is read;
    // the inequality check keeps a self-typed property from short-circuiting here.
    if (declaredField != null && declaredField != declared && declaredField.isInstance(key)) return key
    // Fallback for a key of a different class that carries a property with the same name.
    val byName = key::class.memberProperties.find { it.name == property.name } ?: return value(key)
    return byName.getter.call(key)
}
