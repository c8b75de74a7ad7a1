/*
 * Search parameters for Sample: an optional name prefix filter and paging defaults of 20 per page,
 * jitter 3, no pivot key and no ordering.
 */
package de.zenlevio.crudular.sample

import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchType

class AppSampleSearch(
    @field:CrudSearchField(property = "name", condition = CrudSearchType.STARTS_WITH)
    val nameStartsWith: String? = null,

    override val pageSize: Int = 20,
    override val jitter: Int = 3,
    override val pivotKey: SampleKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Sample> {
    override fun maxSize() = super.maxSize()
}
