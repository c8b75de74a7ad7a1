/*
 * Reflection helpers that describe a key class as MetaFields and turn it into flat accessors and a
 * constructor. toFieldList orders fields by primary-constructor parameters and reuses matching
 * entity fields. fieldAccessors and constructorArgs both walk fields depth-first and expand BK
 * fields through referencedType, so an accessor's list position equals its factory argument index.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaKey
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.rest.RestPropertyMappers
import de.zenlevio.utils.propertiesOrderedByPrimaryConstructor
import kotlin.jvm.kotlin
import kotlin.reflect.full.primaryConstructor

object MetaModelUtils {

    fun toFieldList(
            type: Class<*>, entityFields: Map<String, MetaField> = mapOf()
    ) = type.propertiesOrderedByPrimaryConstructor().map { prop ->
        val field = entityFields.get(prop.name)
        when (field) {
            null -> with(MetaFieldUtils) { prop.crudField() }
            else -> field.copy(property = prop)
        }
    }

    fun MetaType<*>.fieldAccessors(
            fieldsFn: (MetaType<*>) -> List<MetaField>,
            parent: (BK<*>) -> Any? = { it }): List<Pair<MetaField, (BK<*>) -> Any?>> =
            fieldsFn(this).flatMap { field: MetaField ->
                val getter = field.property.getter
                // For a leaf x inside field a, this returns x's getter applied to a's getter of
                // the key.
                val accessor: (BK<*>) -> Any? = { key -> getter.call(parent(key)) }
                when (field.isBk) {
                    // A BK field with no referencedType yields no accessors.
                    true -> field.referencedType?.fieldAccessors(fieldsFn, accessor) ?: listOf()
                    false -> listOf(field to accessor)
                }
            }

    fun <K: BK<*>> MetaKey<K>.factory(): (args: List<String>) -> K =
            constructorArgs(0).second as (args: List<String>) -> K

    /**
     * @return number of consumed values and an UNTYPED, partial function to construct the key
     * by providing a List<String> of field values (potentially recursive)
     */
    private fun MetaKey<*>.constructorArgs(startIdx: Int): Pair<Int, (args: List<String>) -> Any> {
        val cons = type.kotlin.primaryConstructor!!
        val fns: MutableList<(List<String>) -> Any?> = mutableListOf()
        var i = startIdx
        fields.forEach { field ->
            val index = i
            when (field.isBk) {
                true -> {
                    val key = field.referencedType?.key!!
                    // From index 0, a nested key of two leaves reads indices 0 and 1, so a
                    // following plain field reads index 2 and the count returned is 3.
                    val (argCount, fn) = key.constructorArgs(i)
                    i += argCount
                    fns.add(fn)
                }
                else -> {
                    val mapper = RestPropertyMappers.getMapper(field)
                    i += 1
                    fns.add({ mapper(it.get(index)) })
                }
            }
        }
        // Arguments are passed by position, so fields must follow primary-constructor order.
        return Pair(i - startIdx) { fns.map { fn -> fn(it) }.let { args -> cons.call(*args.toTypedArray()) } }
    }
}
