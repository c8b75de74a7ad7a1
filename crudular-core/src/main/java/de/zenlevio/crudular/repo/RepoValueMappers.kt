package de.zenlevio.crudular.repo

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper

class RepoValueMappers(mappers: List<RepoValueMapper<*, *>>) {

    /**
     * Mappers are keyed by their (from, to) class pair. Each list is sorted by order, so the first
     * applicable mapper in a list wins.
     */
    private val read: Map<Pair<Class<*>, Class<*>>, List<RepoValueMapper<*, *>>>
    private val write: Map<Pair<Class<*>, Class<*>>, List<RepoValueMapper<*, *>>>

    init {
        read = mappers
            .filter(RepoValueMapper<*, *>::read)
            .groupBy { Pair(it.from, it.to) }
            .mapValues { it.value.sortedBy(RepoValueMapper<*, *>::order) }
        write = mappers
            .filter(RepoValueMapper<*, *>::write)
            .groupBy { Pair(it.from, it.to) }
            .mapValues { it.value.sortedBy(RepoValueMapper<*, *>::order) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <F : Any, T> read(value: F, metaField: MetaField): RepoValueMapper<F, T>? {
        return getMapper(read, value, metaField.type as Class<T>, metaField)
    }

    fun <F : Any, T> write(value: F, to: Class<T>, metaField: MetaField): RepoValueMapper<F, T>? {
        return getMapper(write, value, to, metaField)
    }

    private fun <F : Any, T> getMapper(
        mappers: Map<Pair<Class<*>, Class<*>>, List<RepoValueMapper<*, *>>>,
        value: F,
        to: Class<T>,
        metaField: MetaField
    ): RepoValueMapper<F, T>? {
        // Lookup is by the value's exact runtime class, so a subclass finds no exact entry unless
        // valueType widens it to the array or enum key.
        return candidates(mappers, value.javaClass, to).applicable(value, metaField)
    }

    /**
     * The cast is unchecked and only the first mapper whose applicable() accepts the value is
     * returned. Null means none in the list matched.
     */
    private fun <F : Any, T> List<RepoValueMapper<*, *>>.applicable(value: F, metaField: MetaField): RepoValueMapper<F, T>? {
        @Suppress("UNCHECKED_CAST")
        return asSequence().map { it as RepoValueMapper<F, T> }.find { it.applicable(value, metaField) }
    }

    /** The read mappers from [from] to [to] that may apply, in the order [read] tries them. */
    fun readMappers(from: Class<*>, to: Class<*>): List<RepoValueMapper<*, *>> = candidates(read, from, to)

    /** The write mappers from [from] to [to] that may apply, in the order [write] tries them. */
    fun writeMappers(from: Class<*>, to: Class<*>): List<RepoValueMapper<*, *>> = candidates(write, from, to)

    /**
     * The mappers of the pairs in fixed order: exact pair, generic source, generic target, then
     * both generic (array and enum types), so an exact-pair mapper is always preferred.
     */
    private fun candidates(
        mappers: Map<Pair<Class<*>, Class<*>>, List<RepoValueMapper<*, *>>>,
        from: Class<*>,
        to: Class<*>
    ): List<RepoValueMapper<*, *>> =
        listOf(from to to, valueType(from) to to, from to valueType(to), valueType(from) to valueType(to))
            .distinct().flatMap { mappers[it].orEmpty() }

    @Suppress("UNCHECKED_CAST")
    private fun valueType(clazz: Class<*>): Class<Any> {
        return when {
            clazz.isArray -> Array<Any>::class.java as Class<Any>
            clazz.isEnum -> Enum::class.java as Class<Any>
            else -> clazz as Class<Any>
        }
    }
}
