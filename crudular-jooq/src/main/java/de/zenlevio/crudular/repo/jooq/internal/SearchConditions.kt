/*
 * Turns a Search object into jOOQ conditions for a selection. Each non-null search property is
 * matched to its search field. The field's path then decides the comparison: a plain column, a key
 * subquery for a reference, or an EXISTS over an unnested array column. Alternatives in a field's
 * or-list are built with the same value and joined by OR. arrayTarget walks the path through the
 * selection's joins by alias, and backRefCondition uses elementTarget to split the value into
 * leaves aligned with the element's composite attributes.
 */
package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudSearchType
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.repo.RepoValueMappers
import de.zenlevio.utils.propertiesToMap
import org.jooq.Condition
import org.jooq.DSLContext
import org.jooq.Field
import org.jooq.Table
import org.jooq.impl.DSL

/**
 * Returns one condition per non-null search property known to the search class's metadata,
 * followed by discriminatorCondition(); unknown property names are skipped, not rejected.
 */
internal fun Selection.searchConditions(
    search: Search<*>,
    mappers: RepoValueMappers,
    dsl: DSLContext,
    keyAlias: String
): List<Condition> {
    val type = subject.dbMeta.type
    val metaSearch = type.searchOf(search::class.java)
    val conditions = search.propertiesToMap().mapNotNull { (name, value) ->
        if (value == null) return@mapNotNull null
        val searchField = metaSearch.fieldsService[name] ?: return@mapNotNull null
        fieldCondition(searchField, value, mappers, dsl, keyAlias)
    }
    return conditions + discriminatorCondition()
}

/**
 * Every alternative in the or-list reuses the same value, so one input can match any of several
 * paths; with an empty list the single condition is returned without an OR wrapper.
 */
private fun Selection.fieldCondition(
    searchField: MetaSearchField,
    value: Any,
    mappers: RepoValueMappers,
    dsl: DSLContext,
    keyAlias: String
): Condition {
    val condition = singleCondition(searchField, value, mappers, dsl, keyAlias)
    return if (searchField.or.isEmpty())
        condition
    else
        DSL.or(listOf(condition) + searchField.or.map {
            singleCondition(it, value, mappers, dsl, keyAlias)
        })
}

private fun Selection.singleCondition(
    searchField: MetaSearchField,
    value: Any,
    mappers: RepoValueMappers,
    dsl: DSLContext,
    keyAlias: String
): Condition {
    // The dotted path is both the key into the db search columns and the name shown in error
    // messages.
    val name = searchField.path.joinToString(".")

    // Resolved up front for value mapping in the plain-column branch; a missing entity field
    // throws even when an array branch would follow.
    val metaField = subject.dbMeta.type.entity.fieldsService[searchField.entityField]
        ?: throw CrudRepoException("No entity field '${searchField.entityField}' for search path '$name'")

    // Array paths take precedence over a same-named search column. A non-back-reference array
    // target is built only for paths of two or more segments, so path[1] names the element
    // attribute.
    arrayTarget(searchField)?.let { array ->
        if (array.field.isBackRef)
            return backRefCondition(array, searchField, value, mappers)
        return arrayCondition(array.column(), searchField, array.path[1], value)
    }

    // A reference column is compared with a key subquery, so the value is cast to a business key
    // and a value of another type throws there.
    subject.dbMeta.searchFields[name]?.any()?.let { dbField ->
        searchField.referencedType?.let { referenced ->
            @Suppress("UNCHECKED_CAST")
            return dbField.eq(dsl.keySelect(referenced as MetaType<HasBK<*>>, value as BK<*>, keyAlias))
        }

        // An array column found by name compares its scalar elements, named value, against the raw
        // value without mapping.
        if (dbField.type.isArray)
            return arrayCondition(dbField, searchField, null, value)

        return valueCondition(searchField, dbField, mappers.toDb(metaField, dbField.type, value))
    }

    throw CrudRepoException("No searchable column for path '$name'")
}

// Walks the search path through the joined tables and returns the array column it addresses, if any.
private fun Selection.arrayTarget(searchField: MetaSearchField): ArrayTarget? {
    val path = searchField.path

    // The walk starts at the root table and moves to a joined table only when a segment is a
    // reference join.
    var table: SelectTable = subject

    for (i in path.indices) {
        val field = table.dbMeta.type.entity.fieldsService[path[i]] ?: return null

        if (field.isBackRef)
            return ArrayTarget(table, field, path.drop(i))

        // A plain field ends the walk: only a first segment followed by more segments counts as an
        // array of composite elements, e.g. [tags, name] yields the whole path, while [tags] or a
        // plain field after a join yields null.
        if (!field.isReferenceJoin)
            return if (i == 0 && path.size > 1) ArrayTarget(table, field, path) else null

        // A reference join as the last segment is a single column compared by key, not an array.
        if (i == path.lastIndex)
            return null

        // Joins are matched by alias equal to the dotted prefix, e.g. at i = 1 of [owner, team,
        // tags] the alias is owner.team; no such join ends the walk with null.
        table = joins.firstOrNull { it.alias == path.take(i + 1).joinToString(".") } ?: return null
    }

    return null
}

/**
 * Qualifies the column with the table's alias so it refers to that joined instance, and keeps the
 * db data type so unnest knows the element type.
 */
private fun ArrayTarget.column(): Field<*> =
    table.dbMeta.fields[field.repoColumn]?.let {
        DSL.field(DSL.name(table.alias, field.repoColumn), it.dataType)
    } ?: throw CrudRepoException("No array column '${field.repoColumn}' on '${table.dbMeta.table.name}'")

private fun backRefCondition(
    array: ArrayTarget,
    searchField: MetaSearchField,
    value: Any,
    mappers: RepoValueMappers
): Condition {
    val name = searchField.path.joinToString(".")

    val referenced = array.field.referencedType
        ?: throw CrudRepoException("Back-reference '$name' holds no known descriptor, so its elements cannot be addressed")

    val target = elementTarget(referenced, searchField, array.path)

    // The alias u names the unnested rowset, whose columns are the element's composite attributes.
    val elements = DSL.unnest(array.column()).`as`("u")

    fun Any.leaves() = target.leaves(this)

    // For a keyed target a collection means match any of its keys; null entries are dropped, and
    // an empty collection leaves no alternative.
    val alternatives = if (target.keyed && value is Collection<*>)
        value.filterNotNull().map { it.leaves() }
    else listOf(value.leaves())

    // An empty set of keys matches nothing, so the result is an explicit false.
    if (alternatives.isEmpty())
        return DSL.falseCondition()

    // Each alternative needs all its attributes to match on one element; attributes and leaves are
    // paired by position.
    val conditions = alternatives.map { leaves ->
        DSL.and(target.attributes.zip(leaves).map { (attribute, leaf) ->
            val field = elements.attribute(attribute, name)
            val mapped = leaf?.let { mappers.toDb(attribute.field, field.type, it) }
            // Keyed leaves compare by equality whatever the search type; other leaves use the
            // search type and its negation through valueCondition.
            if (target.keyed) field.eq(mapped) else valueCondition(searchField, field, mapped)
        })
    }

    val element = DSL.or(conditions)

    // With not on a keyed target the negation sits inside EXISTS, so the condition holds when some
    // element matches none of the alternatives.
    return DSL.exists(
        DSL.selectOne().from(elements).where(if (target.keyed && searchField.not) element.not() else element)
    )
}

/**
 * Tries the exact attribute name first, then falls back to a match ignoring case.
 */
private fun Table<*>.attribute(attribute: DescriptorAttribute, path: String): Field<Any> {
    val column = (field(attribute.name) ?: fields().firstOrNull {
        it.name.equals(attribute.name, ignoreCase = true)
    })?.any()

    return column ?: throw CrudRepoException(
        "Search path '$path' addresses element attribute '${attribute.name}', " +
                "which the array's composite type does not have (it has ${fields().joinToString { "'${it.name}'" }})"
    )
}

/**
 * A one-segment path compares whole elements by the referenced key, one leaf per key accessor. A
 * longer path looks up path[1] on the key, then on the descriptor. A plain field gives one unkeyed
 * leaf; a business-key or descriptor field is compared through its own type's key.
 */
private fun elementTarget(
    referenced: MetaType<*>,
    searchField: MetaSearchField,
    path: List<String>
): ElementTarget {
    if (path.size == 1) {
        val keyFields = referenced.key.accessors

        return ElementTarget(referenced.key.keyAttributes(), true) { key ->
            keyFields.map { it(key.asKey(searchField.path)) }
        }
    }

    val field = referenced.key.fieldsService[path[1]]
        ?: referenced.descriptor?.fieldsService?.get(path[1])
        ?: throw CrudRepoException(
            "No field '${path[1]}' on the descriptor of '${referenced.entity.type.simpleName}' " +
                    "for search path '${searchField.path.joinToString(".")}'"
        )

    fun fieldTarget(field: MetaField) =
        ElementTarget(field.fieldAttributes(), false) { listOf(it) }

    if (!(field.isBk || field.isDescriptor))
        return fieldTarget(field)

    val type = field.referencedType

    if (type != null) type.key?.let { key ->
        return ElementTarget(field.fieldAttributes(), true) { value ->
            key.accessors.map { it(value.asKey(searchField.path)) }
        }
    }

    // Reached when the field's referenced type or that type's key is null.
    throw CrudRepoException("Reference '${searchField.path.joinToString(".")}' has no resolved key to compare against")
}

/**
 * Values compared against keys must be BK instances; anything else throws with the path in the
 * message.
 */
private fun Any.asKey(path: List<String>): BK<*> =
    this as? BK<*> ?: throw CrudRepoException(
        "Search path '${path.joinToString(".")}' compares a reference, " +
                "so its value must be a business key"
    )

/**
 * With an element field the unnested composite keeps its attribute names; without one, scalar
 * elements get the column name value. Negation from valueCondition applies per element inside
 * EXISTS, so not means some element fails the test.
 */
private fun arrayCondition(
    arrayField: Field<*>,
    searchField: MetaSearchField,
    elementField: String?,
    value: Any
): Condition {
    val unnested =
        if (elementField != null) DSL.unnest(arrayField).`as`("u")
        else DSL.unnest(arrayField).`as`("u", "value")

    val element = (unnested.field(elementField ?: "value")?.any())
        ?: throw CrudRepoException("Cannot resolve array element for '${searchField.path.joinToString(".")}'")

    return DSL.exists(DSL.selectOne().from(unnested).where(valueCondition(searchField, element, value)))
}

/**
 * Converts through the writer for this value, db type and field when one exists; with none the
 * value passes through unchanged.
 */
@Suppress("UNCHECKED_CAST")
private fun RepoValueMappers.toDb(metaField: MetaField, dbType: Class<*>, value: Any): Any =
    write(value, dbType as Class<Any>, metaField)?.map(value, metaField) ?: value

/**
 * Text search types cast the value to String, so another type throws ClassCastException. They
 * escape LIKE wildcards with backslash before adding their own percent signs, e.g. CONTAINS with
 * 50% becomes %50\%%. IS_NULL takes a Boolean: true asks for null, false for non-null.
 */
private fun valueCondition(searchField: MetaSearchField, dbField: Field<Any>, value: Any?): Condition {
    val condition = when (searchField.condition) {
        CrudSearchType.EQUALS -> dbField.eq(value)
        // With its LIKE characters escaped, likeIgnoreCase acts as case-insensitive equality.
        CrudSearchType.EQUALS_IGNORE_CASE -> dbField.likeIgnoreCase(DSL.escape(value as String, '\\'))
        CrudSearchType.STARTS_WITH ->
            dbField.like(DSL.value("${DSL.escape(value as String, '\\')}%"))
        CrudSearchType.STARTS_WITH_IGNORE_CASE ->
            dbField.likeIgnoreCase(DSL.value("${DSL.escape(value as String, '\\')}%"))
        CrudSearchType.ENDS_WITH ->
            dbField.like(DSL.value("%${DSL.escape(value as String, '\\')}"))
        CrudSearchType.ENDS_WITH_IGNORE_CASE ->
            dbField.likeIgnoreCase(DSL.value("%${DSL.escape(value as String, '\\')}"))
        CrudSearchType.CONTAINS ->
            dbField.like(DSL.value("%${DSL.escape(value as String, '\\')}%"))
        CrudSearchType.CONTAINS_IGNORE_CASE ->
            dbField.likeIgnoreCase(DSL.value("%${DSL.escape(value as String, '\\')}%"))
        CrudSearchType.GREATER -> dbField.greaterThan(value)
        CrudSearchType.GREATER_EQ -> dbField.greaterOrEqual(value)
        CrudSearchType.LESS -> dbField.lessThan(value)
        CrudSearchType.LESS_EQ -> dbField.lessOrEqual(value)
        // jOOQ takes a lone collection as the values themselves; an array is spread into them.
        CrudSearchType.IN -> if (value is Array<*>) dbField.`in`(*value) else dbField.`in`(value)
        CrudSearchType.IS_NULL ->
            if (value as Boolean) dbField.isNotDistinctFrom(null as Any?) else dbField.isDistinctFrom(null as Any?)
    }

    // Negation applies to every search type, including IN and IS_NULL.
    return if (searchField.not) condition.not() else condition
}
