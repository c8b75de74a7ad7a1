package de.zenlevio.crudular.schema.generated.tables;

import de.zenlevio.crudular.schema.generated.Keys;
import de.zenlevio.crudular.schema.generated.Public;
import de.zenlevio.crudular.schema.generated.tables.records.SampleRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.PlainSQL;
import org.jooq.QueryPart;
import org.jooq.SQL;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.Select;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class Sample extends TableImpl<SampleRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>sample</code>
     */
    public static final Sample SAMPLE = new Sample();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<SampleRecord> getRecordType() {
        return SampleRecord.class;
    }

    /**
     * The column <code>sample.id</code>.
     */
    public final TableField<SampleRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>sample.version</code>.
     */
    public final TableField<SampleRecord, Integer> VERSION = createField(DSL.name("version"), SQLDataType.INTEGER.defaultValue(DSL.field(DSL.raw("0"), SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>sample.name</code>.
     */
    public final TableField<SampleRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    // Field declaration order sets record indexes: id is 0, version is 1, name is 2, and
    // SampleRecord reads and writes by those indexes.
    private Sample(Name alias, Table<SampleRecord> aliased) {
        this(alias, aliased, (Field<?>[]) null, null);
    }

    // A null aliased table means a plain table reference; a non-null where makes an inline derived
    // table filtered by that condition.
    private Sample(Name alias, Table<SampleRecord> aliased, Field<?>[] parameters, Condition where) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table(), where);
    }

    /**
     * Create an aliased <code>sample</code> table reference
     */
    public Sample(String alias) {
        // An alias keeps SAMPLE as the aliased table, so the result is the same table under
        // another name.
        this(DSL.name(alias), SAMPLE);
    }

    /**
     * Create an aliased <code>sample</code> table reference
     */
    public Sample(Name alias) {
        this(alias, SAMPLE);
    }

    /**
     * Create a <code>sample</code> table reference
     */
    public Sample() {
        // The default name is "sample" with no aliased table; SAMPLE itself is built here.
        this(DSL.name("sample"), null);
    }

    @Override
    public Schema getSchema() {
        // An aliased reference returns no schema, so its name is rendered without the "public"
        // qualifier.
        return aliased() ? null : Public.PUBLIC;
    }

    @Override
    public UniqueKey<SampleRecord> getPrimaryKey() {
        return Keys.SAMPLE__PK;
    }

    @Override
    public List<UniqueKey<SampleRecord>> getUniqueKeys() {
        return Arrays.asList(Keys.SAMPLE__BK);
    }

    @Override
    public Sample as(String alias) {
        // Aliasing this instance, even one that is already aliased or filtered, keeps it as the
        // aliased table.
        return new Sample(DSL.name(alias), this);
    }

    @Override
    public Sample as(Name alias) {
        return new Sample(alias, this);
    }

    @Override
    public Sample as(Table<?> alias) {
        return new Sample(alias.getQualifiedName(), this);
    }

    /**
     * Rename this table
     */
    @Override
    public Sample rename(String name) {
        // Renaming passes null as the aliased table, so the result is treated as a different,
        // unaliased table with the new name and the "public" schema.
        return new Sample(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Sample rename(Name name) {
        return new Sample(name, null);
    }

    /**
     * Rename this table
     */
    @Override
    public Sample rename(Table<?> name) {
        return new Sample(name.getQualifiedName(), null);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Sample where(Condition condition) {
        // The derived table keeps this table's qualified name. It is aliased only if this one was.
        return new Sample(getQualifiedName(), aliased() ? this : null, null, condition);
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Sample where(Collection<? extends Condition> conditions) {
        // The conditions are combined with AND; an empty collection gives a condition that is
        // always true.
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Sample where(Condition... conditions) {
        return where(DSL.and(conditions));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Sample where(Field<Boolean> condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Sample where(SQL condition) {
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Sample where(String condition) {
        // The plain SQL text is put into the query as given; use the binds overload for values.
        return where(DSL.condition(condition));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Sample where(String condition, Object... binds) {
        return where(DSL.condition(condition, binds));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    @PlainSQL
    public Sample where(String condition, QueryPart... parts) {
        return where(DSL.condition(condition, parts));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Sample whereExists(Select<?> select) {
        return where(DSL.exists(select));
    }

    /**
     * Create an inline derived table from this table
     */
    @Override
    public Sample whereNotExists(Select<?> select) {
        return where(DSL.notExists(select));
    }
}
