/*
 * An immutable set of patches for entity E, read through Set delegation. Adding returns a new set
 * in which incoming patches replace equal ones, and get finds a patch by its property.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.HasBK
import kotlin.reflect.KProperty

class FieldPatches<E : HasBK<*>>(private val patches: Set<FieldPatch<E, *>>) : Set<FieldPatch<E, *>> by patches {
    constructor(vararg patches: FieldPatch<E, *>) : this(patches.toSet())

    /**
     * Removing first matters because equality is by name: a plain set plus would keep the old
     * patch and drop the new value.
     */
    operator fun plus(patch: FieldPatch<E, *>): FieldPatches<E> = FieldPatches((patches - patch) + patch)

    operator fun plus(patches: Iterable<FieldPatch<E, *>>): FieldPatches<E> =
            FieldPatches((this.patches - patches) + patches)

    /**
     * This matches the whole property object, not just its name.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(property: KProperty<T>): FieldPatch<E, T>? =
            patches.firstOrNull { it.property == property } as FieldPatch<E, T>?

    override fun equals(other: Any?) = when {
        this === other -> true
        other?.javaClass != javaClass -> false
        else -> patches == (other as FieldPatches<*>).patches
    }

    override fun hashCode() = patches.hashCode()

    override fun toString() = "FieldPatches($patches)"
}
