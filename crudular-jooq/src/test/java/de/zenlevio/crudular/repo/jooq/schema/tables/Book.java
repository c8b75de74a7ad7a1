/*
 * Describes the book table for jOOQ queries: a non-null bigint id, a required title of up to 100
 * characters, and a nullable shelf_id and pages. The single BOOK instance is the handle queries
 * use. Its columns are instance fields created against it, and getSchema ties it to the jooq_test
 * schema.
 */
package de.zenlevio.crudular.repo.jooq.schema.tables;

import de.zenlevio.crudular.repo.jooq.schema.JooqTest;

import org.jooq.Record;
import org.jooq.Schema;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class Book extends TableImpl<Record> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>book</code>
     */
    public static final Book BOOK = new Book();

    /**
     * The column <code>book.id</code>.
     */
    public final TableField<Record, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>book.title</code>.
     */
    public final TableField<Record, String> TITLE = createField(DSL.name("title"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>book.shelf_id</code>.
     */
    public final TableField<Record, Long> SHELF_ID = createField(DSL.name("shelf_id"), SQLDataType.BIGINT, this, "");

    /**
     * The column <code>book.pages</code>.
     */
    public final TableField<Record, Integer> PAGES = createField(DSL.name("pages"), SQLDataType.INTEGER, this, "");

    // Private, so BOOK stays the only instance. The name given here carries no schema, which
    // getSchema supplies.
    private Book() {
        super(DSL.name("book"));
    }

    // JooqTest.JOOQ_TEST in turn lists BOOK, so each class reads the other's static field.
    @Override
    public Schema getSchema() {
        return JooqTest.JOOQ_TEST;
    }
}
