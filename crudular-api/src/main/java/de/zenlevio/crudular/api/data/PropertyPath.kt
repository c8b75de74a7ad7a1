/*
 * Describes a walk from an entity class through a list of properties, with typed builders for
 * paths of one to three steps. The generic bounds make each non-final property yield a BK of the
 * next entity, so chains must follow references. propertyPathUnsafe only casts, with no checks.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaModel
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class PropertyPath<E : HasBK<*>>(val type: Class<E>, val path: List<KProperty1<out HasBK<*>, *>>) {
    /**
     * Can throw CrudularException when a step is not a known field.
     */
    fun metaPath(metaModel: MetaModel): MetaPath<E> = MetaPath.of(metaModel, this)
}

inline fun <reified E0 : HasBK<*>> propertyPath(
        field0: KProperty1<E0, *>) = PropertyPath<E0>(E0::class.java, listOf(field0))

inline fun <reified E0 : HasBK<*>, T1 : BK<E1>, reified E1 : HasBK<T1>> propertyPath(
        field0: KProperty1<E0, T1>,
        field1: KProperty1<E1, *>) = PropertyPath<E0>(E0::class.java, listOf(field0, field1))

inline fun <reified E0 : HasBK<*>, T1 : BK<E1>, reified E1 : HasBK<T1>, T2 : BK<E2>, reified E2 : HasBK<T2>> propertyPath(
        field0: KProperty1<E0, T1>,
        field1: KProperty1<E1, T2>,
        field2: KProperty1<E2, *>) = PropertyPath<E0>(E0::class.java, listOf(field0, field1, field2))


fun <E : HasBK<*>> propertyPathUnsafe(type: Class<*>, path: List<KProperty<*>>): PropertyPath<E> {
    @Suppress("UNCHECKED_CAST")
    return PropertyPath(type as Class<E>, path as List<KProperty1<out HasBK<*>, *>>)
}
