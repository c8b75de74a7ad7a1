/*
 * Holds one page of read results and the key that starts the next page. The factory normalizes
 * page size and jitter. The delegated List view is cut to pageSize once at least pageSize + jitter
 * rows were fetched, and nextPagePivot is the key of the first row past that cut. elements() still
 * returns every fetched row.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK

const val CRUD_PAGE_SIZE = 50
const val CRUD_PAGE_JITTER = 5

/**
 * With pageSize 50 and jitter 5, 55 fetched rows give a 50-element view, while 54 rows stay whole
 * with no pivot.
 */
class ReadResultList<E : HasBK<out K>, K : BK<*>> private constructor(
    val pageSize: Int,
    val jitter: Int,
    val list: List<ReadResult<E, K>>
) : List<ReadResult<E, K>> by list.subList(0, effectiveSize(list.size, pageSize, jitter)) {
    companion object {
        fun <E : HasBK<out K>, K : BK<*>> of(pageSize: Int = CRUD_PAGE_SIZE, jitter: Int = CRUD_PAGE_JITTER, list: List<ReadResult<E, K>> = emptyList()): ReadResultList<E, K> {
            // A negative size becomes -1, meaning no limit; zero becomes 1.
            val normalizedPageSize = if (pageSize < 0) -1 else if (pageSize == 0) 1 else pageSize
            // A zero page size also forces jitter to 1, so two fetched rows signal a next page.
            val normalizedJitter = if (jitter < 1 || pageSize == 0) 1 else jitter
            return ReadResultList(normalizedPageSize, normalizedJitter, list)
        }

        private fun effectiveSize(size: Int, pageSize: Int, jitter: Int) =
            if ((pageSize > 0 && size >= pageSize + jitter)) pageSize else size
    }

    /**
     * With pageSize 50 and jitter 5, and 55 rows, the pivot is the key of index 50.
     */
    val nextPagePivot: K? =
        if (pageSize < 0) null else if (pageSize == 0 && list.size > 1) list[1].entity.key() else if (list.size >= pageSize + jitter) list[pageSize].entity.key() else null
    val hasNext: Boolean get() = nextPagePivot != null
    fun elements() = list
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ReadResultList<*, *>
        return list == other.list
    }

    override fun hashCode(): Int = list.hashCode()
    override fun toString(): String = "ReadResultList($pageSize+$jitter)$list"
}

fun <E : HasBK<out K>, K : BK<*>> readResultList(pageSize: Int = CRUD_PAGE_SIZE, jitter: Int = CRUD_PAGE_JITTER, list: List<ReadResult<E, K>> = emptyList()) =
    ReadResultList.of(pageSize, jitter, list)

/**
 * Same as the list form, after copying the array into a list.
 */
fun <E : HasBK<out K>, K : BK<*>> readResultList(list: Array<ReadResult<E, K>>, pageSize: Int = CRUD_PAGE_SIZE, jitter: Int = CRUD_PAGE_JITTER) =
    ReadResultList.of(pageSize, jitter, list.toList())
