/*
 * Declares a search over HasBK entities with one optional name-prefix filter, plus the paging and
 * ordering values that Search requires.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchType

class MySearch(
    @field:CrudSearchField(property = "name", condition = CrudSearchType.STARTS_WITH)
    val nameStartsWith: String? = null,
    override val pageSize: Int,
    override val jitter: Int,
    override val pivotKey: BK<HasBK<*>>?,
    override val orderBy: List<Search.Order>?,

) : Search<HasBK<*>>
