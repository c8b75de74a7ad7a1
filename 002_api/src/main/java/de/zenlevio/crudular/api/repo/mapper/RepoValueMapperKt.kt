@file:JvmName("RepoValueMapperKt")

package de.zenlevio.crudular.api.repo.mapper

import de.zenlevio.crudular.api.meta.MetaField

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
