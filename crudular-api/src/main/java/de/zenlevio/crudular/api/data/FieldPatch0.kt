/*
 * Holds a new value for a bound property. Patches count as equal by property name alone, so the
 * value is ignored.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.HasBK
import kotlin.reflect.KProperty0

data class FieldPatch0<T>(override val property: KProperty0<T>, override val value: T) : FieldPatch<HasBK<*>, T> {
    /**
     * Any FieldPatch kind with the same name matches, which keeps hashCode consistent.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other !is FieldPatch<*, *> -> false
        else -> property.name == other.property.name
    }

    override fun hashCode() = property.name.hashCode()

    override fun plus(other: FieldPatch<HasBK<*>, *>) = super.plus(other)
}
