/*
 * Describes the shelf table: a non-null bigint id, a nullable integer version, a required name of
 * up to 100 characters and an optional label of the same length. SHELF is the one instance used in
 * queries. The bigint shelf_id columns of book and loan match the type of its id.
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
public class Shelf extends TableImpl<Record> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>shelf</code>
     */
    public static final Shelf SHELF = new Shelf();

    /**
     * The column <code>shelf.id</code>.
     */
    public final TableField<Record, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>shelf.version</code>.
     */
    public final TableField<Record, Integer> VERSION = createField(DSL.name("version"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>shelf.name</code>.
     */
    public final TableField<Record, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>shelf.label</code>.
     */
    public final TableField<Record, String> LABEL = createField(DSL.name("label"), SQLDataType.VARCHAR(100), this, "");

    // Private, so SHELF stays the only instance. The column fields above are built during this
    // construction.
    private Shelf() {
        super(DSL.name("shelf"));
    }

    // Returns the schema singleton, which in turn lists SHELF first among its tables.
    @Override
    public Schema getSchema() {
        return JooqTest.JOOQ_TEST;
    }
}
