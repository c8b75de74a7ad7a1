package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.repo.jooq.JooqDescriptorCell
import org.jooq.Field

/** A selected database column mapped onto a value field of the entity (own or via a join). */
internal class SelectField(
    val table: SelectTable,
    val db: Field<Any>,
    val metaField: MetaField,
    /** The key part this field carries, if any. */
    val keyField: MetaField?,
    /** True for the single composite descriptor column, whose raw datum decodes via [decodeDescriptor]. */
    val descriptorUdt: Boolean = false,
    /** The descriptor's named cells, used to decode back-reference and composite descriptor values. */
    val descriptorCells: List<JooqDescriptorCell> = emptyList(),
    /** Map key of the decoded row — the column name, defaulting to the property name. */
    val resultKey: String = metaField.property.name,
) {
    /** Reads this field's key part off a root key by following the table's key chain; yields null without [keyField]. */
    val keyValue: (BK<*>) -> Any? by lazy {
        val chain = table.keyRelChain
        val leaf = keyField
        // Each hop maps the current key to the parent's key part; a null anywhere short-circuits,
        // so a missing part yields null, not a failure. At the root the chain is empty and the
        // leaf reads straight off the root key.
        return@lazy { key -> chain.fold<MetaField, Any?>(key) { k, nav -> k?.let { nav.keyValue(it) } }?.let { row -> leaf?.keyValue(row) } }
    }

    /**
     * Writes use the entity table's mappers even on a descriptor load, while reads below use the
     * table's descriptor overrides.
     */
    fun toDb(value: Any?): Any? = table.dbMeta.writeMappers[db.name].orEmpty().convert(value, metaField)

    /**
     * A column with no registered mappers converts through an empty mapper list.
     */
    fun fromDb(value: Any?): Any? = when {
        // Back-references are checked before the composite flag, so a field that is both decodes
        // as a list.
        metaField.isBackRef -> decodeDescriptorList(value, metaField, descriptorCells)
        descriptorUdt -> decodeDescriptor(value, metaField, descriptorCells)
        else -> table.readMappers[db.name].orEmpty().convert(value, metaField)
    }
}
