package de.zenlevio.crudular.schema.generated;

import de.zenlevio.crudular.schema.generated.tables.Sample;

/**
 * Convenience access to all tables in the default schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class Tables {

    /**
     * The table <code>public.sample</code>.
     */
    public static final Sample SAMPLE = Sample.SAMPLE;
}
