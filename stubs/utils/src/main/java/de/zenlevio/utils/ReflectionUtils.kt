// Stand-in for the maker's library de.zenlevio.utils, written from this project's calls.
package de.zenlevio.utils

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * The raw class of a type; a type parameter is erased to its first upper bound.
 */
fun KType.toClass(): Class<*> = when (val classifier = classifier) {
    is KClass<*> -> classifier.java
    is KTypeParameter -> classifier.upperBounds.firstOrNull()?.toClass() ?: Any::class.java
    else -> Any::class.java
}

/**
 * The member properties of a class, those declared by the primary constructor first and in its
 * order, the others after them.
 */
fun Class<*>.propertiesOrderedByPrimaryConstructor(): List<KProperty1<out Any, *>> {
    val properties = kotlin.memberProperties
    val order = kotlin.primaryConstructor?.parameters?.mapNotNull { it.name } ?: emptyList()
    return properties.sortedBy { property -> order.indexOf(property.name).let { if (it < 0) order.size else it } }
}

/**
 * The property values of an object by property name.
 */
fun Any.propertiesToMap(): Map<String, Any?> =
    javaClass.propertiesOrderedByPrimaryConstructor().associate { it.name to it.getter.call(this) }
