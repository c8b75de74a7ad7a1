/*
 * Gives keyed entities equality and hashing driven by business key values instead of identity.
 * Both methods read every Kotlin member property of the key by reflection, so two objects of the
 * same class match when their keys' property values are equal.
 */
package de.zenlevio.crudular.api

import java.io.Serializable

import kotlin.reflect.full.memberProperties

interface HasBK<K : BK<*>> : Serializable {
    fun key(): K

    fun keyEquals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as HasBK<*>
        // an entity that is itself a business key is compared by its own properties
        val thisKey: BK<*> = if (this is BK<*>) this else key()
        val otherKey: BK<*> = if (other is BK<*>) other else other.key()
        val props = thisKey::class.memberProperties
        props.forEach {
            val thisValue = it.getter.call(thisKey)
            val otherValue = it.getter.call(otherKey)
            if (thisValue != otherValue) {
                return false
            }
        }

        return true
    }

    fun keyHashCode(): Int {
        val bk: BK<*> = if (this is BK<*>) this else key()
        val props = bk::class.memberProperties
        // Starts from 0 with factor 31, so key values hashing to 1 then 2 give 31*1+2 = 33; null
        // values count as 0.
        return props.fold(0) { acc, prop ->
            (31 * acc + (prop.getter.call(bk)?.hashCode() ?: 0))
        }
    }
}
