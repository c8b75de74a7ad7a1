/*
 * Describes one aliased jOOQ table inside a select: its mapped columns, split into fields whose
 * isBk is false and refFields whose isBk is true, plus the id, version and discriminator columns,
 * each matched by name. The init block walks the aliased table's columns once to fill fields and
 * the special columns, then walks them again to build refFields. selectFields and field read these
 * maps, filtered by mode. Equality and hashing depend only on the alias.
 */
package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import org.jooq.Field
import org.jooq.Table

internal
data class SelectMeta(
    val alias: String,
    val dbMeta: JooqMetaData,
    val expand: Expand?,
    val relField: SelectField?,
    val mode: SelectMode
) {
    /**
     * Every column below comes from this aliased table, so two selects on the same table with
     * different aliases refer to different columns.
     */
    val table = this.dbMeta.table.`as`(alias)

    val parent: SelectMeta?
        get() = this.relField?.select

    private var _idField: Field<Any>? = null
    fun getIdField(): Field<Any> {
        // Throws when no column of the table matched dbMeta.idField during init.
        return _idField ?: throw CrudRepoException("No ID field found at '${this.dbMeta.table}.${this.dbMeta.idField}'.")
    }

    val versionField: Field<Int>?
        get() {
            return _versionField
        }

    val discriminatorField: Field<String>?
        get() {
            return _discriminatorField
        }

    private var _versionField: Field<Int>? = null
    private var _discriminatorField: Field<String>? = null
    val fields = mutableMapOf<String, SelectField>()
    val refFields: Map<String, SelectField>

    fun selectFields(): Collection<SelectField> {
        return when (mode) {
            SelectMode.FULL -> this.fields.values
            SelectMode.KEY -> this.fields.values.filter { it.key != null }
            SelectMode.NONE -> emptyList()
        }
    }

    init {
        table.fields().forEach {
            // Passing false keeps only entity fields whose isBk is false; unmapped columns yield
            // null and are skipped.
            toSelectField(SelectBuilder.any(it), false)?.let {
                this.fields[it.db.name] = it
            }
            if (it.name == dbMeta.idField) {
                this._idField = SelectBuilder.any(it)
            }
            if (it.name == dbMeta.versionField) {
                this._versionField = it as Field<Int>
            }
            if (it.name == dbMeta.singleTableDiscriminator?.field) {
                this._discriminatorField = it as Field<String>
            }
        }
        // Each column whose isBk is true lands here, so a mapped column ends up in exactly one of
        // fields or refFields.
        this.refFields = (table.fields()
            .map { SelectBuilder.any(it) }
            .mapNotNull { toSelectField(it, true) }
            .associateBy { it.db.name })
    }

    fun field(repoColumn: String): SelectField? {
        // Keys are db column names, and fields is checked before refFields.
        return (this.fields[repoColumn] ?: this.refFields[repoColumn])
    }

    private fun toSelectField(it: Field<Any>, keyFields: Boolean): SelectField? {
        val key = this.dbMeta.type.key.fieldsRepo[it.name]
        val entity = this.dbMeta.type.entity.fieldsRepo[it.name]
        if (entity == null || entity.isBk != keyFields) {
            return null
        }
        // In KEY mode, a column that is absent from the key type's fieldsRepo is dropped.
        if (mode == SelectMode.KEY && key == null) {
            return null
        }
        return SelectField(this, it, entity, key)
    }

    // Two selects are the same when they share the alias
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SelectMeta
        return alias == other.alias
    }

    /**
     * Hashes the alias only, in line with equals.
     */
    override fun hashCode(): Int {
        return alias.hashCode()
    }
}
