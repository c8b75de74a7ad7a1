/*
 * Pairs a property reference with a new value to describe one field change, and plus collects two
 * patches into FieldPatches.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.HasBK

import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1

sealed interface FieldPatch<E: HasBK<*>, T> {
    val property: KProperty<T?>
    val value: T?

    operator fun component1(): KProperty<T?>
    operator fun component2(): T?

    operator fun plus(other: FieldPatch<E, *>): FieldPatches<E> = FieldPatches(this, other)

    /**
     * Builds patches from a bound property or from an entity's member property.
     */
    companion object {
        fun <T> KProperty0<T?>.set(value: T?): FieldPatch0<T?> = FieldPatch0(this, value)
        fun <E: HasBK<*>, T> KProperty1<E, T?>.set(value: T?): FieldPatch1<E, T?> = FieldPatch1(this, value)
    }
}
