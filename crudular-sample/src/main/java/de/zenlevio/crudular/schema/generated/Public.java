/*
 * Describes the public database schema to jOOQ as one shared object that ties together the default
 * catalog, one sequence and the sample table. Callers use the static PUBLIC instance, and the
 * private constructor stops any other instance from being made.
 */
package de.zenlevio.crudular.schema.generated;

import de.zenlevio.crudular.schema.generated.tables.Sample;

import java.util.Arrays;
import java.util.List;

import org.jooq.Catalog;
import org.jooq.Sequence;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SchemaImpl;

/**
 * standard public schema
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class Public extends SchemaImpl {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public</code>
     */
    public static final Public PUBLIC = new Public();

    /**
     * The table <code>public.sample</code>.
     */
    public final Sample SAMPLE = Sample.SAMPLE;

    /**
     * No further instances allowed
     */
    private Public() {
        // No catalog is passed to the superclass here; getCatalog returns it instead.
        super(DSL.name("public"), null, DSL.comment("standard public schema"));
    }

    @Override
    public Catalog getCatalog() {
        return DefaultCatalog.DEFAULT_CATALOG;
    }

    @Override
    public final List<Sequence<?>> getSequences() {
        // Each call builds a new fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(
            Sequences.CRUD_ID_SEQ
        );
    }

    @Override
    public final List<Table<?>> getTables() {
        return Arrays.asList(
            Sample.SAMPLE
        );
    }
}
