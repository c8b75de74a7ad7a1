/*
 * Holds the jOOQ table and column maps, keyed by name, plus per-field read mappers for one
 * descriptor; JooqMetaData carries it as its optional descriptorData.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.meta.MetaDescriptor
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import org.jooq.Field
import org.jooq.Table

/**
 * The last three properties default to null or empty maps, so callers may leave them out.
 */
data class JooqDescriptorData(
    val descriptor: MetaDescriptor<*>,
    val source: Table<*>,
    val ownRow: Boolean,
    val keyFields: Map<String, Field<*>>,
    val descriptiveFields: Map<String, Field<*>>,
    val readMappers: Map<String, List<RepoValueMapper<*, *>>>,
    val udtColumn: Field<*>? = null,
    val descriptiveColumns: Map<String, List<String>> = emptyMap(),
    val descriptiveColumnFields: Map<String, MetaField> = emptyMap()
)
