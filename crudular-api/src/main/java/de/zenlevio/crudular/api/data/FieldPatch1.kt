/*
 * Holds a new value for a property of entity E. Equality and hash use only the property name, not
 * the value.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.HasBK
import kotlin.reflect.KProperty1

data class FieldPatch1<E : HasBK<*>, T>(override val property: KProperty1<E, T>, override val value: T) : FieldPatch<E, T> {
    /**
     * This also matches a FieldPatch0 whose property has the same name.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other !is FieldPatch<*, *> -> false
        else -> property.name == other.property.name
    }

    override fun hashCode() = property.name.hashCode()

    override fun plus(other: FieldPatch<E, *>) = super.plus(other)
}
