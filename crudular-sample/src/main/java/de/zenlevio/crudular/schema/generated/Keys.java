package de.zenlevio.crudular.schema.generated;

import de.zenlevio.crudular.schema.generated.tables.Sample;
import de.zenlevio.crudular.schema.generated.tables.records.SampleRecord;

import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling foreign key relationships and constraints of tables in the
 * default schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class Keys {

    // -------------------------------------------------------------------------
    // UNIQUE and PRIMARY KEY definitions
    // -------------------------------------------------------------------------

    public static final UniqueKey<SampleRecord> SAMPLE__BK = Internal.createUniqueKey(Sample.SAMPLE, DSL.name("sample__bk"), new TableField[] { Sample.SAMPLE.NAME }, true);
    // SAMPLE__BK makes name unique and SAMPLE__PK makes id the primary key; both refer to
    // Sample.SAMPLE, so that instance must be built before either key is used.
    public static final UniqueKey<SampleRecord> SAMPLE__PK = Internal.createUniqueKey(Sample.SAMPLE, DSL.name("sample__pk"), new TableField[] { Sample.SAMPLE.ID }, true);
}
