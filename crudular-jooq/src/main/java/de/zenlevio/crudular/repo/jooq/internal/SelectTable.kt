package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.repo.jooq.JooqDescriptorData
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import de.zenlevio.utils.prefix
import org.jooq.Field
import org.jooq.Table
import org.jooq.impl.DSL

/**
 * One table of a (possibly nested) graph load: the root and every eagerly joined association.
 * A reference is loaded with [SelectMode.KEY] unless the [Expand] graph expands it.
 */
internal class SelectTable(
    val alias: String,
    path: String?,
    val dbMeta: JooqMetaData,
    val mode: SelectMode,
    /** The navigation into this table; null only at the root. */
    val relField: MetaField?,
    val parent: SelectTable?,
    /** The expansion applied to this table's references on a FULL load. */
    val expand: Expand?,
) {
    /** The descriptor mapping when this table presents one — always null outside [SelectMode.DESCRIPTOR]. */
    val descriptorData: JooqDescriptorData? =
        if (mode == SelectMode.DESCRIPTOR) dbMeta.descriptorData else null

    /** Descriptor loads read the descriptor's source table when it has one; others the row table. */
    val table: Table<*> = (descriptorData?.source ?: dbMeta.table).`as`(alias)

    /** The bare physical table name — [table] minus its alias, for failure messages only. */
    private val sourceName: String = (descriptorData?.source ?: dbMeta.table).name

    /** The primary-key column, used to join and identify rows. */
    val idField: Field<Any> = column(dbMeta.idField, "to join and identify its rows")

    /** The parent's column this table's join attaches to. */
    val joinParentField: Field<Any>? = parent?.let { DSL.field(DSL.name(it.alias, relField!!.repoColumn)).any() }

    /** This node's own discriminator column — null outside SINGLE tables. */
    val discriminatorField: Field<String>? = dbMeta.singleTableDiscriminator?.let {
        // Read through the aliased table, so the discriminator column carries this node's alias in
        // the query.
        table.field(it.field) as Field<String>?
    }

    /** The parent's key part that the navigation into this table maps to; null at the root. */
    val keyRelField: MetaField? = parent?.let {
        // Only a navigation column that is also part of the parent's key adds a hop to the key
        // chain; other references leave it unchanged.
        it.dbMeta.type.key.fieldsRepo[relField!!.repoColumn]
    }

    /** The graph path from the root key to this node's key, as composed navigations. */
    val keyRelChain: List<MetaField> = (parent?.keyRelChain.orEmpty()) + listOfNotNull(keyRelField)

    /** The selected value fields of this table's own row. */
    val valueFields: List<SelectField>
    val children: List<SelectTable>

    /**
     * Children are built during this init, before the parent's construction finishes; a child
     * reads only parent fields declared above this block, such as keyRelChain and alias.
     */
    init {
        val values = mutableListOf<SelectField>()
        val refs = mutableListOf<SelectTable>()
        val udtColumn = descriptorData?.udtColumn
        // A composite descriptor column replaces all per-column selection, so no other value
        // fields or child tables come from this node.
        if (udtColumn != null) {
            // One descriptor datum, decoded back into an entity of the target type.
            val db = column(udtColumn.name, "to decode its descriptor from that one composite column")
            values += SelectField(this, db, relField!!, null, descriptorUdt = true, descriptorCells = dbMeta.descriptorCells)
        } else for ((column, metaField) in selectedColumns()) {
            val descriptive = descriptorData?.descriptiveFields.orEmpty()
            // Descriptive columns are checked before the reference test, so a descriptive column
            // that is also a reference is read as a plain value, not joined.
            if (descriptive.containsKey(column)) {
                // A descriptive column of the descriptor, keyed by its column name.
                val db = column(column, "for the descriptive column '$column' of its descriptor")
                values += SelectField(this, db, metaField, null, resultKey = column)
            } else when {
                // Joined references add tables, not value fields; their columns are selected by
                // the child tables.
                metaField.isReferenceJoin -> refs += childTables(path, column, metaField)
                else -> {
                    // A back-reference's decoded rows are entities of the collection's target type, so
                    // their many cells decode by its descriptor; any other column decodes by its own type.
                    val descriptorCells = if (metaField.isBackRef) {
                            // A target type with no metadata or no descriptor leaves the cells
                            // empty.
                            metaField.referencedType?.dbMeta()?.descriptorCells.orEmpty()
                        } else emptyList()
                    val db = column(column, "for field '${metaField.property.name}'")
                    values += SelectField(
                        this,
                        db,
                        metaField,
                        dbMeta.type.key.fieldsRepo[column],
                        descriptorCells = descriptorCells,
                    )
                }
            }
        }
        valueFields = values
        children = refs
    }

    /** This table's alias with a `#d` companion suffix stripped. */
    val descriptorAlias: String get() = alias.removeSuffix(DESCRIPTOR_ALIAS_SUFFIX)

    /** This table's own reverse mappers — descriptor-specific overrides when this is a descriptor load. */
    internal val readMappers: Map<String, List<RepoValueMapper<*, *>>> get() = descriptorData?.readMappers ?: dbMeta.readMappers

    /** This reached table's column [name]; a miss is a model-verification gap, surfaced as such, with [purpose]. */
    private fun column(name: String, purpose: String): Field<Any> = table.field(name)?.any() ?: throw CrudRepoException(
        "'${sourceName}' has no column '${name}', which reading '${dbMeta.type.entity.type.simpleName}' needs $purpose." +
            " The model verification reports this drift at startup."
    )

    private fun selectedColumns() = when (mode) {
        // getValue fails if the entity has no field for a mapped column; the metadata is expected
        // to keep both maps aligned.
        SelectMode.FULL -> dbMeta.fields.keys.associateWith { dbMeta.type.entity.fieldsRepo.getValue(it) }
        SelectMode.KEY -> dbMeta.keyFields.keys.associateWith { dbMeta.type.entity.fieldsRepo.getValue(it) }
        SelectMode.NONE -> emptyMap()
        SelectMode.DESCRIPTOR -> {
            // Never null here, because descriptorData is set exactly when mode is DESCRIPTOR.
            val descriptorData = descriptorData!!
            // Map addition lets a descriptive column replace a key column of the same name.
            descriptorData.keyFields.keys.associateWith { dbMeta.type.entity.fieldsRepo.getValue(it) } +
                descriptorData.descriptiveFields.keys.associateWith { descriptorData.descriptiveColumnFields.getValue(it) }
        }
    }

    /**
     * The tables one reference column introduces: a lone [DESCRIPTOR][SelectMode.DESCRIPTOR] table when the
     * descriptor has its own row and the reference isn't expanded; otherwise the referenced table
     * ([SelectMode.FULL] if expanded, else [SelectMode.KEY]), followed by a `#d` descriptor companion
     * for descriptor references.
     */
    private fun childTables(path: String?, column: String, metaField: MetaField): List<SelectTable> {
        val alias = prefix(path, ".", metaField.property.name)
        val referencedType = metaField.referencedType!!
        val referenced = referencedType.dbMeta()
        // Expansion is honoured only under a FULL parent, so a KEY or DESCRIPTOR node never
        // expands further.
        val expand = if (mode == SelectMode.FULL) this.expand?.fieldsRepo?.get(column) else null
        val descriptor = referenced.descriptorData?.takeIf { metaField.isDescriptor }
        // An expanded reference never takes this shortcut, so expanding always loads the full row
        // plus its companion.
        if (descriptor?.ownRow == true && expand == null) {
            return listOf(SelectTable(alias, alias, referenced, SelectMode.DESCRIPTOR, metaField, this, null))
        }
        val childMode = if (expand != null) SelectMode.FULL else SelectMode.KEY
        val child = SelectTable(alias, alias, referenced, childMode, metaField, this, expand)
        if (descriptor == null) return listOf(child)
        // The companion joins the same referenced type again under a separate alias, keeping its
        // columns apart from the KEY or FULL child; descriptorAlias strips the suffix back.
        val descriptorAlias = "$alias$DESCRIPTOR_ALIAS_SUFFIX"
        return listOf(child, SelectTable(descriptorAlias, descriptorAlias, referenced, SelectMode.DESCRIPTOR, metaField, this, null))
    }

    /** Parents before children. */
    fun preOrder(): List<SelectTable> = listOf(this) + children.flatMap { it.preOrder() }
}
