package de.zenlevio.crudular.schema.generated.tables.records;

import de.zenlevio.crudular.schema.generated.tables.Sample;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SampleRecord extends UpdatableRecordImpl<SampleRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>sample.id</code>.
     */
    public void setId(Long value) {
        set(0, value);
    }

    /**
     * Getter for <code>sample.id</code>.
     */
    @NotNull
    public Long getId() {
        return (Long) get(0);
    }

    /**
     * Setter for <code>sample.version</code>.
     */
    public void setVersion(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>sample.version</code>.
     */
    public Integer getVersion() {
        return (Integer) get(1);
    }

    /**
     * Setter for <code>sample.name</code>.
     */
    public void setName(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>sample.name</code>.
     */
    @NotNull
    @Size(max = 100)
    public String getName() {
        return (String) get(2);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // The key has one field, id, matching SAMPLE__PK, so the narrowing cast holds.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SampleRecord
     */
    public SampleRecord() {
        super(Sample.SAMPLE);
    }

    /**
     * Create a detached, initialised SampleRecord
     */
    public SampleRecord(Long id, Integer version, String name) {
        // Every record is tied to Sample.SAMPLE, so fields are looked up on the unaliased table.
        super(Sample.SAMPLE);

        setId(id);
        setVersion(version);
        setName(name);
        // Setters mark every field as changed. This clears the changed flag on fields whose value
        // is still null, so an insert leaves them out and version can take its database default of
        // 0.
        resetChangedOnNotNull();
    }
}
