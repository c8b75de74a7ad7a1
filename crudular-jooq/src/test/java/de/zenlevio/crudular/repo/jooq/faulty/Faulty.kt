package de.zenlevio.crudular.repo.jooq.faulty

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.entity.CrudField
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchType
import de.zenlevio.crudular.repo.jooq.model.Book
import de.zenlevio.crudular.repo.jooq.model.BookDescriptor
import de.zenlevio.crudular.repo.jooq.model.BookKey

/**
 * Ghost is a valid entity in code. Only its missing table makes the verification fault it.
 */
data class GhostKey(val name: String) : BK<Ghost>

/** Has no table in the schema. */
@CrudEntity
data class Ghost(val name: String) : HasBK<GhostKey> {
    override fun key() = GhostKey(name)
}

/**
 * Review must stay free of findings. A single BookDescriptor needs no UDT, unlike a list of them.
 */
data class ReviewKey(val name: String) : BK<Review>

/** Holds a single descriptor reference, read by a join, that needs no composite type. */
@CrudEntity
data class Review(val name: String, @field:CrudField(repoColumn = "book_id") val book: BookDescriptor) : HasBK<ReviewKey> {
    override fun key() = ReviewKey(name)
}

/** A text condition on a numeric column. */
class BookPagesSearch(
    @field:CrudSearchField(property = "pages", condition = CrudSearchType.STARTS_WITH)
    val pagesStartWith: String? = null,
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: BookKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Book>
