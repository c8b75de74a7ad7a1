/*
 * Holds the reflected metadata of one search class, so the class can be created and its fields
 * looked up. The primary constructor is resolved once, its parameters are keyed by name, and the
 * fields are indexed by property name and filtered to REST.
 */
package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import java.io.Serializable
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

data class MetaSearch<E : HasBK<*>>(
    val type: Class<out Search<E>>,
    val fields: List<MetaSearchField>
) : Creatable<Search<E>>, Serializable {
    @Suppress("UNCHECKED_CAST")
    override val constructor: KFunction<Search<E>> = type.kotlin.primaryConstructor as KFunction<Search<E>>
    /**
     * A constructor parameter with no name throws here.
     */
    override val constructorParameters: Map<String, KParameter> = constructor.parameters.associateBy { it.name!! }

    /**
     * When fields share a property name, the last one wins.
     */
    val fieldsService: Map<String, MetaSearchField> = fields.associateBy { it.property.name }

    /** The fields served over REST. */
    val fieldsRest: List<MetaSearchField> = fields.filter { it.rest }

    override fun toString() = "MetaSearch(type=${type.simpleName}, fields=${fields.size})"
}
