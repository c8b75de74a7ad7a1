/*
 * Fills in the runtime parts of key metadata: a MetaKey built from a key class and its entity's
 * fields, links from key fields to their referenced types, flattened leaf accessors with a
 * string-list factory, and reverse search references. setFieldReferences must run before
 * setAccessorsAndFactories, because both the flattening and the factory follow referencedType into
 * nested keys.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.meta.MetaKey
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.meta.MetaModelUtils.factory
import de.zenlevio.crudular.meta.MetaModelUtils.fieldAccessors
import de.zenlevio.crudular.meta.MetaModelUtils.toFieldList

object MetaKeyUtils {

    fun <T: HasBK<*>, K: BK<out T>> Class<K>.crudKey(entity: MetaEntity<T>) = MetaKey(
            this, toFieldList(this, entity.fields.associateBy { it.property.name })
    )

    /** Sets [MetaField.referencedType] in fields of a [MetaKey] */
    fun MetaKey<*>.setFieldReferences(types: Map<Class<out BK<*>>, List<MetaType<*>>>) {
        // A type missing from the map leaves null; otherwise the first listed type is used.
        fields.forEach { field ->
            field.referencedType = types.get(field.type)?.first()
        }
    }

    fun MetaType<*>.setAccessorsAndFactories() {
        val accessors = fieldAccessors({ it.key.fields })
        key.flattenedFields = accessors.map { it.first }
        key.accessors = accessors.map { it.second }
        (key as MetaKey<BK<*>>).factory = key.factory()
    }

    fun MetaType<*>.setSearchReferences() {
        // Each call appends, so calling this twice adds duplicate pairs.
        search.fields.forEach { searchField ->
            searchField.referencedType?.also { rt ->
                rt.referencedBy = rt.referencedBy + (searchField to this)
            }
        }
    }
}
