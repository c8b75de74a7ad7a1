/*
 * Describes a small library model for the repository tests: shelves, books and the loans that link
 * a shelf to a book, each with a key type that wraps its natural identifier. Shelf names version
 * as its repository version field. It lists books and loans as back-references through their shelf
 * property, one in SET_NULL mode and one in RELATION mode, and keeps notes as a plain list.
 * BookDescriptor is the lighter view of a book used in those lists. BookSearch maps its fields
 * onto conditions on the title and on the shelf's name, including an OR over both and an IN list.
 */
package de.zenlevio.crudular.repo.jooq.model

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudBackRef
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchOr
import de.zenlevio.crudular.api.entity.CrudSearchType
import de.zenlevio.crudular.api.entity.ListMode

/**
 * Shelves are keyed by name alone, while the shelf table also holds a numeric id.
 */
data class ShelfKey(val name: String) : BK<Shelf>

/** Holds its books through their `shelf` reference and its loans as rows of [Loan]. */
@CrudEntity(repoVersionField = "version")
data class Shelf(
    val name: String,
    val label: String? = null,
    val version: Int? = null,
    @field:CrudBackRef(via = "shelf", listMode = ListMode.SET_NULL) val books: List<BookDescriptor> = emptyList(),
    @field:CrudBackRef(via = "shelf", listMode = ListMode.RELATION) val loans: List<LoanDescriptor> = emptyList(),
    val notes: List<BookDescriptor> = emptyList(),
) : HasBK<ShelfKey> {
    override fun key() = ShelfKey(name)
}

/**
 * A book is identified by its title, so two books with the same title share one key.
 */
data class BookKey(val title: String) : BK<Book>

@CrudEntity
data class Book(val title: String, val shelf: ShelfKey? = null, val pages: Int? = null) : HasBK<BookKey> {
    override fun key() = BookKey(title)
}

/**
 * Carries only the title and page count, and yields the same BookKey as a Book with that title.
 */
data class BookDescriptor(val title: String, val pages: Int? = null) : Descriptor<Book, BookKey> {
    override fun key() = BookKey(title)
}

/**
 * The property path shelf.name reaches through the book's shelf reference to the shelf's name.
 * titleOrShelf applies one value to either property. titleIn matches any title listed in the
 * array.
 */
class BookSearch(
    @field:CrudSearchField(property = "title", condition = CrudSearchType.STARTS_WITH)
    val titleStartsWith: String? = null,
    @field:CrudSearchField(property = "shelf.name")
    val shelfName: String? = null,
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: BookKey? = null,
    override val orderBy: List<Search.Order>? = null,
    @field:CrudSearchOr([CrudSearchField(property = "title"), CrudSearchField(property = "shelf.name")])
    val titleOrShelf: String? = null,
    @field:CrudSearchField(property = "title", condition = CrudSearchType.IN)
    val titleIn: Array<String>? = null,
) : Search<Book>

/**
 * A loan has no name of its own; its identity is the pair of shelf key and book key.
 */
data class LoanKey(val shelf: ShelfKey, val book: BookKey) : BK<Loan>

/** A pure link between a shelf and a book. */
@CrudEntity
data class Loan(val shelf: ShelfKey, val book: BookKey) : HasBK<LoanKey> {
    override fun key() = LoanKey(shelf, book)
}

/**
 * Holds the same two keys as Loan and is the element type of Shelf.loans.
 */
data class LoanDescriptor(val shelf: ShelfKey, val book: BookKey) : Descriptor<Loan, LoanKey> {
    override fun key() = LoanKey(shelf, book)
}
