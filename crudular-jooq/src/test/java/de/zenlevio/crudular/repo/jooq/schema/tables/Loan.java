/*
 * Describes the loan table, a link row with a non-null bigint id, shelf_id and book_id and no
 * further data. LOAN is the single instance queries use, and getSchema places it in the jooq_test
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
public class Loan extends TableImpl<Record> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>loan</code>
     */
    public static final Loan LOAN = new Loan();

    /**
     * The column <code>loan.id</code>.
     */
    public final TableField<Record, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>loan.shelf_id</code>.
     */
    public final TableField<Record, Long> SHELF_ID = createField(DSL.name("shelf_id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>loan.book_id</code>.
     */
    public final TableField<Record, Long> BOOK_ID = createField(DSL.name("book_id"), SQLDataType.BIGINT.nullable(false), this, "");

    // Private, so LOAN remains the only instance. Its column fields are created against this
    // object during construction.
    private Loan() {
        super(DSL.name("loan"));
    }

    // Returns the schema singleton, which lists LOAN among its tables.
    @Override
    public Schema getSchema() {
        return JooqTest.JOOQ_TEST;
    }
}
