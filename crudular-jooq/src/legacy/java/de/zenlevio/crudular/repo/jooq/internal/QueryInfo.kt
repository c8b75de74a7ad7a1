/*
 * Builds and caches descriptions of a SQL select for a meta type: one subject table plus the
 * joined tables it needs, each as a SelectMeta with its own alias and select mode. Building walks
 * the table's relations depth-first. An expanded relation becomes a full nested select. Any other
 * relation becomes a key-only join. Results are cached per type and expand root. Joins needed only
 * for sorting are added per call on top of the cached value.
 */
package de.zenlevio.crudular.repo.jooq.internal

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.PropertyPath
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.data.Expands
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import de.zenlevio.crudular.repo.jooq.JooqRepo
import de.zenlevio.utils.prefix

data class QueryInfo(
    val subject: SelectMeta,
    val joins: Set<SelectMeta>,
    val keyOnly: Boolean
) {
    /**
     * Join entries come first in reverse insertion order, and the subject's fields come last.
     */
    val allFields: List<SelectField> by lazy { allSelectMeta().reversed().flatMap(SelectMeta::selectFields) }
    val forKey: QueryInfo by lazy { keyOf(subject.dbMeta.type) }

    /**
     * Returns null when neither the subject nor any join carries this alias.
     */
    fun selectMeta(alias: String): SelectMeta? =
        if (alias == subject.alias) subject else joins.firstOrNull { it.alias == alias }

    fun allSelectMeta(): Set<SelectMeta> = setOf(subject, *joins.toTypedArray())

    companion object {
        val cache: Cache<Pair<MetaType<*>, Expand>, QueryInfo> =
            Caffeine.newBuilder().build<Pair<MetaType<*>, Expand>, QueryInfo>()
        val keyCache: Cache<MetaType<*>, QueryInfo> = Caffeine.newBuilder().build<MetaType<*>, QueryInfo>()

        fun of(type: MetaType<*>, expand: Expand = Expands.expand(type), search: Search<*>? = null): QueryInfo {
            // The order-by joins are added after this lookup, so they never enter the cache.
            val queryInfo = cache.get(type to expand.root()) {
                of(
                    JooqRepo.dbMeta(type),
                    expand.root(),
                    null,
                    null
                )
            }
            val orderBy = search?.orderBy
            return if (orderBy.isNullOrEmpty()) queryInfo
            else
                queryInfo.copy(
                    joins = queryInfo.joins + getJoinsFromOrderBy(type, orderBy)
                )
        }

        fun keyOf(type: MetaType<*>): QueryInfo {
            return keyCache.get(type) { keyOf(JooqRepo.dbMeta(type), null, null) }
        }

        /** Joins needed to sort by the given orders; they add no selected columns. */
        private fun getJoinsFromOrderBy(metaType: MetaType<*>, orders: List<Search.Order>): List<SelectMeta> {
            // The fold starts from the type's default expand and adds one path per sort order, so
            // a table is joined for every sorted path.
            val expand = orders.fold(Expands.expand(metaType)) { acc, order ->
                @Suppress("UNCHECKED_CAST")
                acc + Expands.expand(order as PropertyPath, metaType as MetaType<HasBK<*>>)
            }
            return of(metaType, expand).joins
                .map { it.copy(mode = SelectMode.NONE) }
        }

        private fun of(dbMeta: JooqMetaData, expand: Expand, alias: String?, relField: SelectField?): QueryInfo {
            // Only the top-level call has no alias, so the root subject is aliased by its table
            // name.
            val s = alias ?: dbMeta.table.name
            val subject = SelectMeta(s, dbMeta, expand, relField, SelectMode.FULL)
            val joins = dbMeta.relations.flatMap { (field, fieldMeta) ->
                val fieldAlias = alias.prefix(".", dbMeta.repoToServiceName(field)!!)
                val fieldExpand = expand.fieldsRepo[field]
                val selectField = subject.refFields[field]
                // An expanded relation is built with its own sub-expand; any other relation
                // contributes only the target's key columns.
                if (fieldExpand != null)
                    // allSelectMeta flattens the child's subject and its joins into this level's
                    // flat join list.
                    of(fieldMeta, fieldExpand, fieldAlias, selectField).allSelectMeta()
                else keyOf(fieldMeta, fieldAlias, selectField).allSelectMeta()
            }
            // toSet drops joins that are equal as data objects.
            return QueryInfo(subject, joins.toSet(), false)
        }

        private fun keyOf(dbMeta: JooqMetaData, alias: String?, relField: SelectField?): QueryInfo {
            val s = alias ?: dbMeta.table.name
            val subject = SelectMeta(s, dbMeta, null, relField, SelectMode.KEY)
            // Only relations that are part of the key are followed, so a key that references
            // another entity pulls in that entity's key recursively.
            val joins = dbMeta.relations
                .filterKeys { it in dbMeta.keyFields }
                .flatMap { (field, fieldMeta) ->
                    val fieldAlias = alias.prefix(".", dbMeta.repoToServiceName(field)!!)
                    val selectField = subject.refFields[field]
                    keyOf(fieldMeta, fieldAlias, selectField).allSelectMeta()
                }
            return QueryInfo(subject, joins.toSet(), true)
        }
    }
}
