/*
 * Holds paging and ordering settings for a search over one entity type, using the library's
 * default page size and jitter when none are given.
 */
package de.zenlevio.crudular.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.CRUD_PAGE_JITTER
import de.zenlevio.crudular.api.data.CRUD_PAGE_SIZE
import de.zenlevio.crudular.api.data.Search

data class DefaultSearch<E : HasBK<*>>(
    val type: Class<E>,
    override val pageSize: Int = CRUD_PAGE_SIZE,
    override val jitter: Int = CRUD_PAGE_JITTER,
    override val pivotKey: BK<E>? = null,
    override val orderBy: List<Search.Order>? = emptyList()
) : Search<E> {
    /**
     * Kotlin needs super<Search> to call the interface's default maxSize from this override.
     */
    override fun maxSize() = super<Search>.maxSize()
}
