package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search.Direction
import de.zenlevio.crudular.api.data.Search.Order
import de.zenlevio.crudular.api.meta.MetaModel
import java.io.Serializable
import kotlin.reflect.KProperty1

/**
 * A search filter definition with parameters for:
 * - pagination settings
 * - entity settings
 * - pivot
 * - order
 * - filters
 *
 * Pagination settings:
 *
 * - page size
 *   - pageSize < 0: no size limit
 *   - pageSize == 0: page of a single element
 *   - pageSize > 0: regular pagination
 *
 * - jitter value used to indicate if a next page is available, to avoid the count query
 *
 * Typical usage pattern:
 * - fetch pageSize+jitter elements (entity and all expanded associations)
 * - if (size < pageSize) return elements to client
 * - determine next page "pivot" for (regular) paginated result
 * - return elements.subList(pageSize) to client if pageSize + jitter are returned
 * - return elements to client without pivot if only less than pageSize + jitter are returned
 * - return no next page when
 *   - the query returns less than the requested page
 *   - the query returned exactly the requested page, but the subsequent page is empty
 *   - a page size of zero was requested, the query result had size one, and the subsequent page is empty
 *
 * @property [orderBy], if null: default/provider specific order, otherwise the provided order, interpreted as:
 *  - a sequence of fields, where the pivot key has the final (internal) tie breaker role (an implicit, definitive sort key)
 *  - the "definitive sort key" is a combination of properties that provide an unambiguous sort order,
 *    which means that the provided sequence should/must include the pivot key properties
 *  - applies to the first criteria, as expanded entities should use the default sort
 *
 * @property [pivotKey] the primary key of the last element of the current page (pagination argument)
 * @see readResultList to obtain the next pivot
 */
interface Search<E : Any> : Serializable {
    val pageSize: Int
    val jitter: Int
    /**
     * Row count to fetch: unbounded for negative pageSize, 2 for a zero page (the element plus one
     * to detect a next page), otherwise pageSize + jitter, e.g. 50 + 5 = 55.
     */
    fun maxSize(): Int = if (pageSize < 0) Int.MAX_VALUE else if (pageSize == 0) 2 else pageSize + jitter
    val pivotKey: BK<E>?
    val orderBy: List<Order>?

    enum class Direction(val short: String) {
        // The short symbol is appended after the dotted field path by Order.rest, e.g. "name+" or
        // "name-".
        ASC("+"),
        DESC("-");
    }

    class Order(type: Class<out HasBK<*>>, path: List<KProperty1<out HasBK<*>, *>>, val direction: Direction = Direction.ASC) :
        PropertyPath<HasBK<*>>(@Suppress("UNCHECKED_CAST") (type as Class<HasBK<*>>), path) {
        /**
         * Builds the REST sort token from each path step's restField joined by dots, followed by
         * the direction symbol.
         */
        fun rest(metaModel: MetaModel) = metaPath(metaModel).path.joinToString(".") { it.restField } + direction.short
    }
}

/**
 * Converts a property path into an Order on the same type and path, ascending unless a direction
 * is given.
 */
fun PropertyPath<out HasBK<*>>.order(direction: Direction = Direction.ASC) = Order(type, path, direction)
