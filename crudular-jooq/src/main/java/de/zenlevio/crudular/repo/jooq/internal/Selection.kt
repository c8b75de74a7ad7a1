package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.repo.jooq.JooqBinding
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import de.zenlevio.utils.propertiesToMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import org.jooq.Field

/**
 * The joined query shape for one `(root type, Expand tree)` pair: every joined table with the columns to
 * project, plus the projection columns. Immutable — [forSearch] may return a *new* instance with extra
 * reference joins.
 */
internal class Selection private constructor(
    val subject: SelectTable,
    /** Joined tables in pre-order, without the subject. Empty when the expansion is flat. */
    val joins: List<SelectTable>,
    /** Projection fields: each table's value fields, tables in reverse pre-order. */
    val selectFields: List<SelectField>,
) {
    /** All projection columns: the select fields plus the subject's id field last. */
    val columns: List<Field<Any>> = selectFields.map { it.db } + subject.idField

    /** This selection plus any reference joins the search's filters or order reach that the root Expand
     *  hasn't provided. */
    fun forSearch(search: Search<*>): Selection =
        withReferencePaths(referenceJoinPaths(subject.dbMeta.type, search) + orderJoinPaths(subject.dbMeta.type, search))

    /** This selection plus any missing reference joins along [paths] (each a chain of field names from the root).
     *  Returns this instance when nothing had to be joined. */
    internal fun withReferencePaths(paths: List<List<String>>): Selection {
        val added = referenceJoins(paths)
        // Returning the same instance when nothing was added keeps the cached selection shared and
        // avoids a copy per search.
        return if (added.isEmpty()) this else Selection(subject, joins + added, selectFields)
    }

    /** The missing reference joins for [paths], reusing existing tables by alias so a reference joins at most
     *  once. */
    private fun referenceJoins(paths: List<List<String>>): List<SelectTable> {
        // Seeded with the subject and every existing join so a path already covered by the root
        // Expand reuses that table instead of joining it twice; insertion order keeps lookup
        // deterministic.
        val byAlias = LinkedHashMap<String, SelectTable>().also {
            it[subject.alias] = subject
            joins.forEach { join -> it[join.alias] = join }
        }
        val added = mutableListOf<SelectTable>()
        for (path in paths) {
            var parent = subject
            val cumulative = mutableListOf<String>()
            path.forEach { segment ->
                cumulative.add(segment)
                // The alias is the dotted path from the root, e.g. path ["owner", "address"]
                // yields aliases "owner" then "owner.address", so two paths sharing a prefix meet
                // on the same table.
                val alias = cumulative.joinToString(".")
                val existing = byAlias[alias]
                if (existing == null) {
                    // getValue throws when the segment is not a field of the parent entity;
                    // referencePrefix only emits segments it found as reference joins, so this
                    // holds for paths built here.
                    val relField = parent.dbMeta.type.entity.fieldsService.getValue(segment)
                    // Reference joins use SelectMode.NONE, so they add no projection columns and
                    // selectFields stays unchanged.
                    val joined = SelectTable(
                        alias, alias, relField.referencedType!!.dbMeta(),
                        SelectMode.NONE, relField, parent, null,
                    )
                    byAlias[alias] = joined
                    added.add(joined)
                    // Each newly joined table becomes the parent of the next segment, so deeper
                    // segments attach under it rather than under the subject.
                    parent = joined
                } else {
                    parent = existing
                }
            }
        }
        return added
    }

    companion object {
        /** The selection for [expand] rooted at [type], cached per type, expand root and alias. */
        fun of(type: MetaType<HasBK<*>>, expand: Expand, tableAlias: String): Selection =
            cache.getOrPut(Triple(type, expand.root(), tableAlias)) { build(SelectTable(tableAlias, null, type.dbMeta(), SelectMode.FULL, null, null, expand.root())) }

        /** The key-only single-table selection for [type], cached per type and alias. */
        fun keyOf(type: MetaType<HasBK<*>>, keyAlias: String): Selection =
            keyCache.getOrPut(type to keyAlias) { build(SelectTable(keyAlias, null, type.dbMeta(), SelectMode.KEY, null, null, null)) }

        private fun build(subject: SelectTable): Selection {
            // Pre-order places the subject first, which is why drop(1) yields the joins without
            // it.
            val tables = subject.preOrder()
            return Selection(
                subject = subject,
                joins = tables.drop(1),
                selectFields = tables.asReversed().flatMap { it.valueFields },
            )
        }

        /** Reference-join prefixes of every set search field and its `or` alternatives; empty prefixes are
         *  dropped. */
        private fun referenceJoinPaths(type: MetaType<*>, search: Search<*>): List<List<String>> =
            search.propertiesToMap().filterValues { it != null }.keys
                .mapNotNull { type.search.fieldsService[it] }
                .flatMap { field -> (listOf(field) + field.or).map { referencePrefix(type, it.path) } }
                .filter { it.isNotEmpty() }

        /** Reference-join prefixes of every order element; empty prefixes are dropped. */
        private fun orderJoinPaths(type: MetaType<*>, search: Search<*>): List<List<String>> =
            (search.orderBy ?: emptyList())
                .map { referencePrefix(type, it.path.map { field -> field.name }) }
                .filter { it.isNotEmpty() }

        /** The leading reference-join segments of [path] before its last element, walked from the root [type]. */
        private fun referencePrefix(type: MetaType<*>, path: List<String>): List<String> {
            val aliases = mutableListOf<String>()
            var parent = type
            // The last element is the compared or ordered column itself, not a join, so it is
            // excluded.
            for (segment in path.dropLast(1)) {
                // Walking stops at the first unknown or non-reference segment; the prefix up to
                // there is still returned, and an empty result is filtered out by the callers.
                val field = parent.entity.fieldsService[segment] ?: break
                val reference = field.takeIf { it.isReferenceJoin } ?: break
                aliases.add(segment)
                parent = reference.referencedType!!
            }
            return aliases
        }

        /**
         * Keyed by type, expand root and alias, so each caller's tableAlias gets a selection of its
         * own.
         */
        private val cache: ConcurrentHashMap<Triple<MetaType<*>, Expand, String>, Selection> = ConcurrentHashMap()
        private val keyCache: ConcurrentHashMap<Pair<MetaType<*>, String>, Selection> = ConcurrentHashMap()
    }
}

/**
 * Suffix appended to an alias to name a separate descriptor alias.
 */
const val DESCRIPTOR_ALIAS_SUFFIX = "#d"

/** Widens any jOOQ field reference to `Field<Any>`. */
@Suppress("UNCHECKED_CAST")
fun Field<*>.any(): Field<Any> = this as Field<Any>

/** The jOOQ metadata from this type's repository binding. */
fun MetaType<*>.dbMeta(): JooqMetaData = (repoBinding as JooqBinding).dbMeta

/** The declared entity value → stored row value; the value itself when no mapper applies or the mapper
 *  yields null. */
@Suppress("UNCHECKED_CAST")
fun List<RepoValueMapper<*, *>>.convert(value: Any?, metaField: MetaField): Any? =
    if (value == null) null else (this as List<RepoValueMapper<Any, Any>>).firstOrNull { it.applicable(value, metaField) }?.map(value, metaField) ?: value

/** The value of this field from [key]: navigated via [MetaField.value] when the getter's receiver accepts
 *  [key]; [key] itself when it already is of the property's type; otherwise read by property name off
 *  [key]'s runtime class, falling back to [MetaField.value] when no such property exists. */
fun MetaField.keyValue(key: Any): Any? {
    val declared = property.getter.parameters.firstOrNull()?.type?.classifier as? KClass<*>
    // A null classifier, or a key the getter accepts directly, goes through the regular accessor.
    if (declared == null || declared.isInstance(key)) return value(key)
    val declaredField = property.returnType.classifier as? KClass<*>
    // The key is already the property's value, e.g. a bare id passed where the id field is read;
    // the inequality check keeps a self-typed property from short-circuiting here.
    if (declaredField != null && declaredField != declared && declaredField.isInstance(key)) return key
    // Fallback for a key of a different class that carries a property with the same name.
    val byName = key::class.memberProperties.find { it.name == property.name } ?: return value(key)
    return byName.getter.call(key)
}
