/*
 * Resolves a chain of names or properties, starting at a root MetaType, into the MetaFields it
 * crosses. Each step looks the name up in the current type's field map, then moves to that field's
 * referencedType. An unknown name, or a step after a field with no referenced type, throws
 * CrudularException.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import kotlin.reflect.KProperty1

open class MetaPath<E : HasBK<*>> (val type: MetaType<E>, val path: List<MetaField>) {
    /**
     * Built on first use by mapping each field back to its Kotlin property, rooted at the entity
     * class.
     */
    val propertyPath: PropertyPath<E> by lazy {
        type.entity.type.let { c -> path.map { it.property as KProperty1<out HasBK<*>, *> }.let { PropertyPath(c, it) } }
    }

    companion object {
        /**
         * Uses REST field names. For example, ["owner","name"] finds owner in the root, then name
         * in owner's referenced type.
         */
        fun <E : HasBK<*>> ofRest(metaType: MetaType<E>, path: List<String>): MetaPath<E> {
            var current: MetaType<*>? = metaType
            val destination = ArrayList<MetaField>()
            path.forEach { property: String ->
                val field = (current?.entity?.fieldsRest?.get(property)
                        ?: throw CrudularException("Invalid path '$path' for ${metaType.entity.type.simpleName}"))
                current = field.referencedType
                destination.add(field)
            }
            return MetaPath<E>(metaType, destination)
        }

        /**
         * Looks up the root MetaType for the path's class, then walks from it.
         */
        fun <E : HasBK<*>> of(metaModel: MetaModel, path: PropertyPath<E>): MetaPath<E> =
                metaModel.typeOf(path.type).let { of(it, path) }

        /**
         * The same walk as ofRest, but keyed by Kotlin property names in fieldsService.
         */
        fun <E : HasBK<*>> of(metaType: MetaType<E>, path: PropertyPath<E>): MetaPath<E> {
            var current: MetaType<*>? = metaType
            val destination = ArrayList<MetaField>()
            path.path.forEach { property: KProperty1<out HasBK<*>, *> ->
                val field = (current?.entity?.fieldsService?.get(property.name)
                        ?: throw CrudularException("Invalid path '$path' for ${path.type.simpleName}"))
                current = field.referencedType
                destination.add(field)
            }
            return MetaPath<E>(metaType, destination)
        }
    }
}
