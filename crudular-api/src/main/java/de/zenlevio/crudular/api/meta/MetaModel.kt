package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search

/**
 * Runtime information about the domain: the meta types and descriptors and lookups into them.
 * Only the interface is declared here, the implementation is elsewhere.
 */
interface MetaModel {
    /**
     * Each type's entity carries a business key.
     */
    val types: List<MetaType<out HasBK<*>>>

    val descriptors: List<MetaDescriptor<*>>

    /**
     * Defaults to empty for implementations that resolve every descriptor.
     */
    val unresolvedDescriptors: Map<Class<*>, Class<*>?> get() = emptyMap()

    /**
     * Search classes bound to no type, with the entity class their type argument names (null while
     * it is a type variable); defaults to empty like [unresolvedDescriptors].
     */
    val unresolvedSearches: Map<Class<*>, Class<*>?> get() = emptyMap()

    /**
     * Several types can share one repository, hence a list per key.
     */
    val byRepo: Map<String, List<MetaType<*>>>
    val byUrlPrefix: Map<String, MetaType<*>>

    /**
     * Returns null when no type matches the repository and type name.
     */
    fun by(repo: String, type: String): MetaType<*>?

    fun by(type: Class<*>): MetaType<*>?

    fun <E : HasBK<*>> typeOf(obj: HasBK<*>): MetaType<E>
    fun <E : HasBK<*>> typeOf(obj: BK<*>): MetaType<E>
    fun <E : HasBK<*>> typeOf(obj: Search<*>): MetaType<E>
    fun <E : HasBK<*>> typeOf(clazz: Class<E>): MetaType<E>
}
