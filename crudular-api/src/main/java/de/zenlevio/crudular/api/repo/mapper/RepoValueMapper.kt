package de.zenlevio.crudular.api.repo.mapper

import de.zenlevio.crudular.api.meta.MetaField

/**
 * Mapping between a repository field and a wire format field in rest and other external interfaces.
 *
 * Handy to:
 * - Map entities, Ids, ValueObjects ...
 * - Remove modification and creation data from external interfaces.
 * - Map from one type to another, e.g. marks can become nested objects
 *
 * Note that there might be multiple mappers, i.e. both a modification and a creation data mapper.
 *
 * For easy definition use [repoReadMapper] and [repoWriteMapper]
 *
 * @param read support read
 * @param write support write
 */
abstract class RepoValueMapper<F, T>(
    val from: Class<F>,
    val to: Class<T>,
    val order: Int = Integer.MAX_VALUE,
    val read: Boolean = true,
    val write: Boolean = true,
) {
    /**
     * Defaults to true, so a mapper with no override applies to every value of type F.
     */
    open fun applicable(value: F, metaField: MetaField): Boolean = true

    /**
     * Returning null is allowed, so callers must handle a mapper that yields no value for a field.
     */
    abstract fun map(value: F, metaField: MetaField): T?
}

/**
 * Builds a read-only mapper: read is true and write is false, so it is not used when writing.
 */
inline fun <reified F : Any, reified T : Any> repoReadMapper(
    order: Int = Integer.MAX_VALUE,
    noinline applicable: (F, MetaField) -> Boolean = { _, _ -> true },
    noinline mapper: (F, MetaField) -> T
) = object : RepoValueMapper<F, T>(F::class.java, T::class.java, order, true, false) {
    override fun map(value: F, metaField: MetaField) = mapper(value, metaField)
    // Delegates to the lambda, which by default accepts every value and field.
    override fun applicable(value: F, metaField: MetaField) = applicable.invoke(value, metaField)
}


/**
 * Builds a write-only mapper: read is false and write is true; apart from that it matches
 * repoReadMapper.
 */
inline fun <reified F : Any, reified T : Any> repoWriteMapper(
    order: Int = Integer.MAX_VALUE,
    noinline applicable: (F, MetaField) -> Boolean = { _, _ -> true },
    noinline mapper: (F, MetaField) -> T
) = object : RepoValueMapper<F, T>(F::class.java, T::class.java, order, false, true) {
    override fun map(value: F, metaField: MetaField) = mapper(value, metaField)
    override fun applicable(value: F, metaField: MetaField) = applicable.invoke(value, metaField)
}
