/*
 * Builds the jOOQ conditions, joins and sort fields for entity queries from the crudular metadata
 * in QueryInfo and SelectMeta. A business-key lookup becomes a subselect that finds the subject id
 * from the key's tables, left-joined as needed. A Search becomes one condition per non-null
 * property, plus a keyset pivot condition and a single-table discriminator filter. order() and
 * pivotCondition both resolve order paths through joinFieldForOrder and then append the subject id
 * ascending, so the two must stay in step.
 */
package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.MetaPath
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudSearchType
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.utils.ChainIterable
import de.zenlevio.utils.propertiesToMap
import org.jooq.Condition
import org.jooq.Field
import org.jooq.Record
import org.jooq.SelectConditionStep
import org.jooq.SelectJoinStep
import org.jooq.SortField
import org.jooq.SortOrder
import org.jooq.impl.DSL

object SelectBuilder {
	/**
	 * The pivot row is referenced as "_pivot.<alias>", so the enclosing query must expose it under
	 * this alias, with order columns named as alias() produces and the id under dbMeta.idField.
	 */
	const val PIVOT_ALIAS = "_pivot"

	fun QueryInfo.bkCondition(
			key: BK<*>,
	): Condition {
		// Matches the subject id against a one-column subselect of ids found through the key's
		// tables.
		return subject.idField.eq(keySelect(key))
	}

	fun MetaType<*>.keySelect(key: BK<*>): SelectConditionStep<Record> = QueryInfo.keyOf(this).keySelect(key)

	/**
	 * Left-joins every SelectMeta in joins before filtering, so condition(key) can reference
	 * columns of any joined key table.
	 */
	private fun QueryInfo.keySelect(key: BK<*>): SelectConditionStep<Record> {
		@Suppress("UNCHECKED_CAST")
		return DSL.select(subject.idField)
				.from(subject.table)
				.apply { joins.forEach { it.joinTo(this) } }
				.where(forKey.condition(key)) as SelectConditionStep<Record>
	}

	fun SelectMeta.joinTo(query: SelectJoinStep<out Record>) {
		// The parent's reference column is addressed by the parent alias and the relation's column
		// name, so this throws for a SelectMeta without parent or relField.
		val pt = DSL.field(DSL.name(parent!!.alias, relField!!.db.name))
		val jt = table.`as`(alias)
		val jf = jt.field(idField)!!
		query.leftJoin(jt).on(jf.eq(pt))
	}

	fun QueryInfo.condition(key: BK<*>): Condition {
		// Each field of every SelectMeta under forKey is equated with the value the key supplies
		// for it; the discriminator keeps other subtypes sharing the table from matching.
		return DSL.and(forKey.allSelectMeta().flatMap { selectMeta ->
			selectMeta.fields.mapNotNull { (_, sf) ->
				sf.db.eq(DSL.value(sf.keyValue(key)))
			}
		} + discriminatorCondition())
	}

	fun QueryInfo.conditions(search: Search<*>): List<Condition> {
		val type = subject.dbMeta.type
		// Null properties and names with no search field are skipped, so they add no restriction;
		// the pivot and discriminator parts may be noCondition.
		return search.propertiesToMap()
				.mapNotNull { (name, value) ->
					if (value == null)
						null
					else
						type.search.fieldsService[name]?.let { searchField ->
							@Suppress("UNCHECKED_CAST")
							condition(type as MetaType<HasBK<*>>, searchField, value)
						}
				} + pivotCondition(search) + discriminatorCondition()
	}

	private fun QueryInfo.condition(type: MetaType<HasBK<*>>, searchField: MetaSearchField, value: Any?): Condition =
			if (searchField.or.isNotEmpty()) orCondition(type, searchField, value) else singleCondition(type, searchField, value)

	private fun QueryInfo.singleCondition(type: MetaType<HasBK<*>>, searchField: MetaSearchField, value: Any?): Condition {
		// A path longer than one element is nested: without a referenced type the column is
		// unnested as a collection, otherwise it is reached through joined references.
		return if (searchField.path.size > 1) {
			val metaField = type.entity.fieldsService[searchField.entityField]!!
			if (metaField.referencedType == null)
			// assume @ElementCollection
				unnestCondition(metaField, searchField, value)
			else {
				deepCondition(type, searchField, value)
			}
		} else
			simpleCondition(type, searchField, value)
	}

	private fun QueryInfo.unnestCondition(metaField: MetaField, searchField: MetaSearchField, value: Any?): Condition {
		// For path [a, b] this is EXISTS over unnest(column of a) AS u, where u.b satisfies the
		// value condition.
		val dbField = subject.fields[metaField.repoColumn]!!.db
		val unnest = DSL.unnest(dbField).`as`("u")
		val field = unnest.field(searchField.path[1] as String)!!
		return DSL.exists(
				DSL.selectOne()
						.from(unnest)
						.where(valueCondition(searchField, field.any(), value))
		)
	}

	private fun QueryInfo.orCondition(type: MetaType<HasBK<*>>, searchField: MetaSearchField, value: Any?): Condition {
		val c = singleCondition(type, searchField, value)
		// Each alternative goes through singleCondition with the same value, so an alternative's
		// own or list is not expanded.
		return DSL.or(c, *searchField.or.map { singleCondition(type, it, value) }.toTypedArray())
	}

	private fun QueryInfo.simpleCondition(type: MetaType<HasBK<*>>, searchField: MetaSearchField, value: Any?): Condition {
		val metaField = type.entity.fieldsService[searchField.entityField]!!
		val referencedType = searchField.referencedType
		// Reference searches need a BK value; the reference column is compared with the referenced
		// type's id subselect.
		return if (referencedType != null) {
			val dbField = subject.refFields[metaField.repoColumn]!!.db
			dbField.eq(QueryInfo.keyOf(referencedType).keySelect(value as BK<*>))
		} else {
			val dbField = subject.fields[metaField.repoColumn]!!.db
			valueCondition(searchField, dbField, value)
		}
	}

	private fun deepCondition(type: MetaType<HasBK<*>>, searchField: MetaSearchField, value: Any?): Condition {
		// Not bound to a QueryInfo: the qualified name from deepField only resolves if the query
		// joined that path under its dotted alias.
		val field = deepField(searchField, type)
		val referencedType = searchField.referencedType
		return if (referencedType != null) {
			field.eq(QueryInfo.keyOf(referencedType).keySelect(value as BK<*>))
		} else {
			valueCondition(searchField, field, value)
		}
	}

	private fun deepField(
			searchField: MetaSearchField,
			type: MetaType<HasBK<*>>
	): Field<Any> {
		val pathIter = searchField.path.iterator()
		// Each step follows the next path element to its referenced type, starting from type; for
		// path [a, b, c], typePath[2] is the type reached via a then b, which declares c.
		val typePath: List<MetaType<*>> = ChainIterable(type) { mt ->
			if (pathIter.hasNext()) {
				(mt as MetaType<Any>).entity.fieldsService[pathIter.next()]?.referencedType
			} else {
				null
			}
		}.toList()
		val column: String? = typePath[searchField.path.size - 1].entity.fieldsService[searchField.path.last()]?.repoColumn
		// The qualifier is the dotted prefix, e.g. "a.b", matching the SelectMeta alias naming in
		// joinFieldForOrder.
		return DSL.field(DSL.name(searchField.path.dropLast(1).joinToString("."), column))
	}

	private fun QueryInfo.pivotCondition(
			search: Search<*>
	): Condition {
		if (search.pivotKey == null)
			return DSL.noCondition()
		val orderBy = search.orderBy ?: emptyList()
		// build an ordered list of triples for the order values; unresolvable order paths are
		// dropped as in order()
		val fieldsAliases = orderBy.mapNotNull { order ->
			joinFieldForOrder(order)?.let { field -> Triple(field, field.alias(order), order.direction) }
		} + Triple(
				subject.idField,
				subject.idField.`as`(subject.dbMeta.idField),
				Search.Direction.ASC
		)
		val prevEqualityConditions = mutableListOf<Pair<Field<Any>, Field<Any>>>()
		// For order [x ASC, y DESC] this yields x > p.x, then x = p.x AND y < p.y, then x = p.x
		// AND y = p.y AND id > p.id, with p the pivot row.
		val followingConditions = fieldsAliases.map { (field, fieldAlias, direction) ->
			val pivotField = DSL.field(PIVOT_ALIAS + "." + fieldAlias)
			val cmpCondition = when (direction) {
				Search.Direction.ASC -> field.gt(pivotField)
				Search.Direction.DESC -> field.lt(pivotField)
			}
			val prevCond = prevEqualityConditions.map { (a, b) ->
				a.eq(b)
			}
			prevEqualityConditions.add(field to pivotField)
			DSL.and(prevCond + cmpCondition)
		}
		// rows following the pivot in sort order, or the pivot row itself
		val cond = DSL.or(followingConditions + subject.idField.eq(DSL.field(PIVOT_ALIAS + ".\"" + subject.dbMeta.idField + "\"")))
		// The OR with the pivot id keeps the pivot row itself in the result.
		return cond
	}

	fun QueryInfo.joinFieldForOrder(order: Search.Order): Field<Any>? {
		// An empty path gives null, one element a subject column, longer paths a column of the
		// SelectMeta aliased by the dotted prefix; unresolved paths give null and callers drop
		// them.
		return if (order.path.isEmpty()) {
			null
		} else if (order.path.size == 1) {
			subject.dbMeta.type.entity.fieldsService[order.path.first().name]?.let {
				subject.field(it.repoColumn)?.db
			}
		} else {
			val alias = order.path.dropLast(1).joinToString(".") { p -> p.name }
			val lastField = MetaPath
					.of(subject.dbMeta.type, order)
					.path.last() as MetaField
			selectMeta(alias)?.field(lastField.repoColumn)?.db
		}
	}

	/**
	 * Aliases a field by its full dotted order path, the name pivotCondition reads from the pivot
	 * row.
	 */
	fun Field<Any>.alias(order: Search.Order): Field<Any> =
			`as`(order.path.joinToString(".") { p -> p.name })

	private fun QueryInfo.discriminatorCondition(): Condition {
		val discriminatorField = subject.discriminatorField
		if (discriminatorField != null) {
			// A discriminator field implies single-table inheritance, so the discriminator
			// metadata is required here.
			val discriminator = subject.dbMeta.singleTableDiscriminator!!
			val discriminatorValue = discriminator.value()
			return discriminatorField.eq(discriminatorValue)
		} else {
			return DSL.noCondition()
		}
	}

	private fun valueCondition(
			metaField: MetaSearchField,
			dbField: Field<Any>,
			value: Any?
	): Condition {
		// Text types cast the value to String and escape it with a backslash before adding %
		// wildcards; EQUALS_IGNORE_CASE adds no wildcards. IN spreads an array, otherwise uses the
		// single value; IS_NULL true means null, false not null.
		val condition: Condition = when (metaField.condition) {
			CrudSearchType.EQUALS -> dbField.eq(value)
			CrudSearchType.EQUALS_IGNORE_CASE -> dbField.likeIgnoreCase(DSL.escape(value as String, '\\'))
			CrudSearchType.STARTS_WITH -> dbField.like(DSL.value(DSL.escape(value as String, '\\') + "%") as Field<String>)
			CrudSearchType.STARTS_WITH_IGNORE_CASE -> dbField.likeIgnoreCase(DSL.value(DSL.escape(value as String, '\\') + "%") as Field<String>)
			CrudSearchType.ENDS_WITH -> dbField.like(DSL.value("%" + DSL.escape(value as String, '\\')) as Field<String>)
			CrudSearchType.ENDS_WITH_IGNORE_CASE -> dbField.likeIgnoreCase(DSL.value("%" + DSL.escape(value as String, '\\')) as Field<String>)
			CrudSearchType.CONTAINS -> dbField.like(DSL.value("%" + DSL.escape(value as String, '\\') + "%") as Field<String>)
			CrudSearchType.CONTAINS_IGNORE_CASE -> dbField.likeIgnoreCase(DSL.value("%" + DSL.escape(value as String, '\\') + "%") as Field<String>)
			CrudSearchType.GREATER -> dbField.greaterThan(value)
			CrudSearchType.GREATER_EQ -> dbField.greaterOrEqual(value)
			CrudSearchType.LESS -> dbField.lessThan(value)
			CrudSearchType.LESS_EQ -> dbField.lessOrEqual(value)
			CrudSearchType.IN -> if (value is Array<*>) dbField.`in`(*value) else dbField.`in`(value)
			CrudSearchType.IS_NULL -> if (value as Boolean) dbField.isNotDistinctFrom(null as Any?) else dbField.isDistinctFrom(null as Any?)
		}
		@Suppress("USELESS_CAST")
		return (if (metaField.not) condition.not() else condition) as Condition
	}

	fun QueryInfo.order(search: Search<*>): List<SortField<Any>> {
		val orderBy = search.orderBy ?: emptyList()
		// SortOrder.valueOf requires Direction names to match jOOQ's ASC and DESC; the final id
		// sort makes the order total, as pivotCondition assumes.
		return orderBy.mapNotNull { order ->
			joinFieldForOrder(order)
					?.sort(SortOrder.valueOf(order.direction.name))
		} + subject.idField.sort(SortOrder.ASC)
	}

	/**
	 * Unchecked cast that lets typed fields, such as unnested columns, be passed to
	 * valueCondition.
	 */
	fun <T : Field<*>> T.any(): Field<Any> =
			@Suppress("UNCHECKED_CAST") (this as Field<Any>)
}
