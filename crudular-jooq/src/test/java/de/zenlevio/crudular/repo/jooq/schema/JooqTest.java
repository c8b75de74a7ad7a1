/*
 * Declares the jooq_test schema by hand and lists its three tables for jOOQ. Each table class
 * returns the JOOQ_TEST singleton from getSchema, so the schema and its tables refer to one
 * another through static fields.
 */
package de.zenlevio.crudular.repo.jooq.schema;

import de.zenlevio.crudular.repo.jooq.schema.tables.Book;
import de.zenlevio.crudular.repo.jooq.schema.tables.Loan;
import de.zenlevio.crudular.repo.jooq.schema.tables.Shelf;

import java.util.Arrays;
import java.util.List;

import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SchemaImpl;

/**
 * The schema of the repository tests, written by hand in the form of jOOQ's generated classes.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class JooqTest extends SchemaImpl {

    private static final long serialVersionUID = 1L;

    public static final JooqTest JOOQ_TEST = new JooqTest();

    private JooqTest() {
        // The null argument leaves the schema without an owning catalog.
        super(DSL.name("jooq_test"), null);
    }

    @Override
    public final List<Table<?>> getTables() {
        // A new list is built on each call, with shelf first and then book and loan, both of which
        // hold a shelf_id.
        return Arrays.asList(
            Shelf.SHELF,
            Book.BOOK,
            Loan.LOAN
        );
    }
}
