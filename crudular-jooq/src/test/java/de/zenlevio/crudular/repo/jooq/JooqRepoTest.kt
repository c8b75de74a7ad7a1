/*
 * Integration tests for JooqRepo against PostgreSQL. setUp drops and recreates the jooq_test
 * schema from DDL before every test, so each test starts with empty tables and a fresh id
 * sequence. A CrudMetaModel is scanned from the model package (plus the faulty package in the
 * verification test), JooqRepo is attached to the default repo through configureRepos, and every
 * operation runs through CrudRepositoryDelegator. The created list collects the keys seen by the
 * after-create listener, and plain SQL through dsl checks what was written.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.FieldPatch.Companion.set
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.data.order
import de.zenlevio.crudular.api.data.propertyPath
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoAfterCreate
import de.zenlevio.crudular.api.repo.CrudRepoRequestException
import de.zenlevio.crudular.data.Expands.expand
import de.zenlevio.crudular.meta.CrudMetaModel
import de.zenlevio.crudular.repo.CrudRepositoryDelegator
import de.zenlevio.crudular.repo.CrudRepositoryListeners
import de.zenlevio.crudular.repo.RepoValueMappers
import de.zenlevio.crudular.repo.configureRepos
import de.zenlevio.crudular.repo.jooq.faulty.Ghost
import de.zenlevio.crudular.repo.jooq.internal.Selection
import de.zenlevio.crudular.repo.jooq.model.Book
import de.zenlevio.crudular.repo.jooq.model.BookDescriptor
import de.zenlevio.crudular.repo.jooq.model.BookKey
import de.zenlevio.crudular.repo.jooq.model.BookSearch
import de.zenlevio.crudular.repo.jooq.model.Loan
import de.zenlevio.crudular.repo.jooq.model.LoanDescriptor
import de.zenlevio.crudular.repo.jooq.model.LoanKey
import de.zenlevio.crudular.repo.jooq.model.Shelf
import de.zenlevio.crudular.repo.jooq.model.ShelfKey
import de.zenlevio.crudular.repo.jooq.schema.JooqTest
import de.zenlevio.crudular.repo.jooq.verification.JooqModelVerification
import de.zenlevio.crudular.repo.jooq.verification.JooqSearchVerification
import org.jooq.DSLContext
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.sql.DriverManager

/** Runs against the local PostgreSQL, in a schema of its own that each test lays anew. */
class JooqRepoTest {

    /**
     * The connection selects the jooq_test schema, which DDL rebuilds before each test.
     */
    private val dsl: DSLContext = DSL.using(
        DriverManager.getConnection("jdbc:postgresql://localhost:5432/test?currentSchema=jooq_test", "postgres", ""),
        SQLDialect.POSTGRES,
    )
    /**
     * JUnit creates a new instance for each test method by default, so this list holds only keys
     * created in the current test.
     */
    private val created = ArrayList<BookKey>()
    private val listener = object : CrudRepoAfterCreate<Book, BookKey> {
        override val type = Book::class.java
        override fun handleAfterCreate(type: MetaType<Book>, created: ReadResult<Book, BookKey>) {
            // The qualified this is needed because the parameter named created shadows the field.
            this@JooqRepoTest.created += created.key
        }
    }
    private lateinit var model: CrudMetaModel
    private lateinit var crud: CrudRepositoryDelegator

    @BeforeEach
    fun setUp() {
        // DDL runs first so that the model and the repositories are built against tables that
        // exist.
        DDL.forEach { dsl.execute(it) }
        model = connect(MODEL)
        crud = CrudRepositoryDelegator(model)
    }

    /**
     * Each call builds a new model and a JooqRepo with optimistic locking, wired to the one shared
     * listener.
     */
    private fun connect(vararg packages: String) = CrudMetaModel(packages.toList()).also {
        val repo = JooqRepo(RepoValueMappers(CommonMappers.COMMON_MAPPERS), dsl, optimisticLocking = true)
        it.configureRepos(JooqConfigurer("default", repo, CrudRepositoryListeners(listOf(listener), emptyList(), emptyList()), JooqTest.JOOQ_TEST))
    }

    /**
     * The left join still yields a row for a book without a shelf, so such a book reads as a null
     * shelf name.
     */
    private fun shelfOf(title: String) = dsl.fetchValue("select s.name from book b left join shelf s on s.id = b.shelf_id where b.title = ?", title)

    @Test
    fun `create draws the id from the sequence, writes back-reference lists after the insert and runs the listener`() {
        // Book "a" takes id 1 from the sequence, so the shelf gets 2. The shelf's books list sets
        // book a's shelf_id only after the shelf row exists. Only the Book create reaches the
        // listener, which is registered for Book alone.
        crud.create<Book, BookKey>(Book("a"))
        val result = crud.create<Shelf, ShelfKey>(Shelf("s1", books = listOf(BookDescriptor("a"))))
        assertEquals(Shelf("s1", version = 1), result.entity)
        assertEquals(2L, dsl.fetchValue("select id from shelf where name = 's1'"))
        assertEquals("s1", shelfOf("a"))
        assertEquals(listOf(BookKey("a")), created)
    }

    @Test
    fun `read by key joins and returns the expanded reference`() {
        crud.create<Shelf, ShelfKey>(Shelf("s1", label = "top"))
        crud.create<Book, BookKey>(Book("a", ShelfKey("s1"), 10))
        val plain = crud.read<Book, BookKey>(BookKey("a"))!!
        assertEquals(Book("a", ShelfKey("s1"), 10), plain.entity)
        assertTrue(plain.expandedEntities.isEmpty())
        // Expanding Book::shelf puts the joined Shelf under that property, while the plain read
        // carries no expanded entities.
        val expanded = crud.read<Book, BookKey>(BookKey("a"), model.expand(Book::shelf))!!
        assertEquals(Shelf("s1", "top", 1), expanded.byProperty[Book::shelf])
        @Suppress("UNCHECKED_CAST")
        assertEquals("_u", Selection.of(model.by(Book::class.java) as MetaType<HasBK<*>>, model.expand(Book::shelf), "_u").subject.alias)
        assertNull(crud.read<Book, BookKey>(BookKey("missing")))
        // A Loan whose book key matches no row is refused as a request error.
        assertThrows<CrudRepoRequestException> { crud.create<Loan, LoanKey>(Loan(ShelfKey("s1"), BookKey("missing"))) }
    }

    @Test
    fun `search follows its conditions, or-groups and reference paths and pages from the pivot`() {
        crud.create<Shelf, ShelfKey>(Shelf("s1"))
        crud.create<Shelf, ShelfKey>(Shelf("s2"))
        listOf("ab", "ac", "ad", "ae").forEach { crud.create<Book, BookKey>(Book(it, ShelfKey("s1"))) }
        crud.create<Book, BookKey>(Book("af", ShelfKey("s2")))
        crud.create<Book, BookKey>(Book("x", ShelfKey("s1")))

        // Titles ab to ae lie on s1, af lies on s2 and x does not start with "a", so four books
        // match. Sorted descending with pageSize 2 and jitter 1, the first page is ae and ad, with
        // ac as the pivot. The next page from ac holds ac and ab, and there is no page after it.
        val desc = listOf(propertyPath(Book::title).order(Search.Direction.DESC))
        val first = crud.search<Book, BookKey, BookSearch>(BookSearch("a", "s1", pageSize = 2, jitter = 1, orderBy = desc))
        assertEquals(listOf("ae", "ad"), first.map { it.entity.title })
        assertEquals(BookKey("ac"), first.nextPagePivot)
        val next = crud.search<Book, BookKey, BookSearch>(BookSearch("a", "s1", 2, 1, first.nextPagePivot, desc))
        assertEquals(listOf("ac", "ab"), next.map { it.entity.title })
        assertEquals(false, next.hasNext)

        // titleOrShelf matches on either property: "s2" finds af only through its shelf name, and
        // "x" finds x only through its title.
        val either = { value: String -> crud.search<Book, BookKey, BookSearch>(BookSearch(titleOrShelf = value)).map { it.entity.title } }
        assertEquals(listOf("af"), either("s2"))
        assertEquals(listOf("x"), either("x"))
        // titleIn returns both titles, which come back as ab, then x.
        val titles = crud.search<Book, BookKey, BookSearch>(BookSearch(titleIn = arrayOf("x", "ab"))).map { it.entity.title }
        assertEquals(listOf("ab", "x"), titles)
    }

    @Test
    fun `update patches flat columns and back-reference lists and refuses a stale version`() {
        crud.create<Book, BookKey>(Book("a"))
        crud.create<Book, BookKey>(Book("b"))
        crud.create<Shelf, ShelfKey>(Shelf("s1", books = listOf(BookDescriptor("a"))))

        // The patch sends version 1, which matches the stored version, so the update succeeds and
        // the version becomes 2. The new books list unlinks a and links b. The second update still
        // sends version 1 and is refused as stale.
        val updated = crud.update(ShelfKey("s1"), FieldPatches(Shelf::label.set("top"), Shelf::version.set(1), Shelf::books.set(listOf(BookDescriptor("b")))))
        assertEquals(Shelf("s1", "top", 2), updated?.entity)
        assertEquals(null, shelfOf("a"))
        assertEquals("s1", shelfOf("b"))
        assertThrows<CrudRepoRequestException> { crud.update(ShelfKey("s1"), FieldPatches(Shelf::label.set("old"), Shelf::version.set(1))) }

        // The rename changes the title, so BookKey("a") finds no row afterwards and the next
        // update returns null.
        val renamed = crud.update(BookKey("a"), FieldPatches(Book::title.set("c")))
        assertEquals(Book("c"), renamed?.entity)
        assertNull(crud.update(BookKey("a"), FieldPatches(Book::pages.set(1))))
    }

    @Test
    fun `the writer links relation rows and refuses a read-only list`() {
        crud.create<Shelf, ShelfKey>(Shelf("s1"))
        listOf("a", "b").forEach { crud.create<Book, BookKey>(Book(it)) }
        // A loan descriptor names a shelf and a book. Writing the loans list inserts and deletes
        // loan rows until the table matches the list, here a and b, then only b.
        fun loan(title: String) = LoanDescriptor(ShelfKey("s1"), BookKey(title))
        fun loans() = dsl.fetchValues("select b.title from loan l join book b on b.id = l.book_id order by b.title")

        crud.update(ShelfKey("s1"), FieldPatches(Shelf::loans.set(listOf(loan("a"), loan("b")))))
        assertEquals(listOf("a", "b"), loans())
        crud.update(ShelfKey("s1"), FieldPatches(Shelf::loans.set(listOf(loan("b")))))
        assertEquals(listOf("b"), loans())
        // Writing the notes list is refused as a request error.
        assertThrows<CrudRepoRequestException> { crud.update(ShelfKey("s1"), FieldPatches(Shelf::notes.set(listOf(BookDescriptor("a"))))) }
    }

    @Test
    fun `delete by key removes the row once`() {
        crud.create<Book, BookKey>(Book("a"))
        // delete returns the number of rows removed: 1 the first time, 0 once the row is gone.
        assertEquals(1, crud.delete(BookKey("a")))
        assertEquals(0, crud.delete(BookKey("a")))
        assertNull(crud.read<Book, BookKey>(BookKey("a")))
    }

    @Test
    fun `the jOOQ verifications fault an entity without a table, a list without its composite type and a text condition on a number`() {
        // The faulty package adds Ghost, which has no table in DDL.
        val faulty = connect(MODEL, FAULTY)
        val modelFindings = JooqModelVerification("default", JooqTest.JOOQ_TEST, RepoValueMappers(CommonMappers.COMMON_MAPPERS)).verify(faulty)
        assertTrue(modelFindings.any { it.message.contains(Ghost::class.java.simpleName) }, modelFindings.toString())
        // Exactly one finding concerns BookDescriptor's missing composite type, and it names both
        // fields that aggregate it. None concerns Review.book, and the search verification reports
        // a single finding about a STARTS_WITH condition.
        val udt = modelFindings.single { it.message.startsWith("Descriptor 'BookDescriptor' requires UDT") }.message
        assertTrue(udt.contains("because 'Shelf.books' and 'Shelf.notes' aggregates it"), udt)
        assertTrue(modelFindings.none { it.message.contains("Review.book") }, modelFindings.toString())
        val searchFindings = JooqSearchVerification("default").verify(faulty)
        assertEquals(1, searchFindings.size, searchFindings.toString())
        assertTrue(searchFindings.single().message.contains("STARTS_WITH"))
    }

    companion object {
        const val MODEL = "de.zenlevio.crudular.repo.jooq.model"
        const val FAULTY = "de.zenlevio.crudular.repo.jooq.faulty"

        /**
         * A single sequence, crud_id_seq, supplies ids across the tables, which is why the shelf
         * created after a book gets id 2. loan references both shelf and book, and a new shelf row
         * starts at version 0 through its column default.
         */
        val DDL = listOf(
            "drop schema if exists jooq_test cascade",
            "create schema jooq_test",
            "create sequence jooq_test.crud_id_seq",
            "create table jooq_test.shelf (id bigint primary key, version integer default 0, name varchar(100) not null unique, label varchar(100))",
            "create table jooq_test.book (id bigint primary key, title varchar(100) not null unique, shelf_id bigint references jooq_test.shelf (id), pages integer)",
            "create table jooq_test.loan (id bigint primary key, shelf_id bigint not null references jooq_test.shelf (id), book_id bigint not null references jooq_test.book (id))",
        )
    }
}
