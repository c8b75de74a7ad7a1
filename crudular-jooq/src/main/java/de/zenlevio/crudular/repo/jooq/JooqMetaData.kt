/*
 * Groups the jOOQ mapping for one entity type: table, field and key maps, per-field read and write
 * mapper lists, search fields and optional descriptor data. The id, version and discriminator
 * getters re-read the type's entity on each access.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.SingleTableDiscriminator
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import org.jooq.Field
import org.jooq.Table

data class JooqMetaData(
    val type: MetaType<HasBK<*>>,
    val table: Table<*>,
    val fields: Map<String, Field<*>>,
    val keyFields: Map<String, Field<*>>,
    val readMappers: Map<String, List<RepoValueMapper<*, *>>>,
    val writeMappers: Map<String, List<RepoValueMapper<*, *>>>,
    val searchFields: Map<String, Field<*>>,
    val descriptorData: JooqDescriptorData?,
    val descriptorCells: List<JooqDescriptorCell> = emptyList()
) {
    val idField: String get() = type.entity.idFieldName
    val versionField: String? get() = type.entity.versionFieldName
    /**
     * Null when no version field is set, or when jOOQ's name lookup finds no such column in the
     * table.
     */
    val versionColumn: Field<*>? get() = versionField?.let { table.field(it) }
    val singleTableDiscriminator: SingleTableDiscriminator? get() = type.entity.singleTableDiscriminator
}
