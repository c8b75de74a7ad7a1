/*
 * Wraps one entity together with associated entities keyed by Expand, offering lookup by property,
 * positional destructuring and the entity's key. Equality and hash use only the entity.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import kotlin.reflect.KProperty

/**
 * Search target entity and all expanded associations, when used as a result of a search
 */
class ReadResult<E : HasBK<out K>, K : BK<*>>(val entity: E, val expandedEntities: Map<Expand, HasBK<*>> = mapOf()) {
    /**
     * Computed once on first use; the `!!` throws if any Expand has a null field, and two Expands
     * on the same property keep only the later entity.
     */
    val byProperty: Map<KProperty<*>, HasBK<*>> by lazy { expandedEntities.mapKeys { it.key.field!!.property } }
    @Suppress("UNCHECKED_CAST")
    operator fun <T : HasBK<*>, K : BK<out T>> get(property: KProperty<K>): T? = byProperty[property] as T?

    val key: K = entity.key()

    operator fun component1(): E = entity
    /**
     * Positions follow the iteration order of expandedEntities and yield null when that many
     * entries do not exist; the generic cast is unchecked.
     */
    operator fun <E : HasBK<*>> component2(): E? = expandedEntities.values.firstOrNull() as E?
    operator fun <E : HasBK<*>> component3(): E? = expandedEntities.values.asSequence().drop(1).firstOrNull() as E?
    operator fun <E : HasBK<*>> component4(): E? = expandedEntities.values.asSequence().drop(2).firstOrNull() as E?

    override fun toString() = "ReadResult(entity=${entity.key()}, expanded=${expandedEntities.size})"
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ReadResult<*, *>
        // Expanded entities are ignored, so results differing only in expansions are equal.
        return entity == other.entity
    }

    override fun hashCode(): Int = entity.hashCode()

}
