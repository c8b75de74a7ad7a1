/*
 * Minimal entity, key and search types for the api tests. ItemKey is built from the name alone, so
 * two Items with the same name but different sizes share a key.
 */
package de.zenlevio.crudular.api

import de.zenlevio.crudular.api.data.Search

data class ItemKey(val name: String) : BK<Item>

data class Item(val name: String, val size: Int = 0) : HasBK<ItemKey> {
    override fun key() = ItemKey(name)
}

class ItemSearch(
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: ItemKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Item>

class OtherItemSearch(
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: ItemKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Item>
