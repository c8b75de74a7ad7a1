/*
 * Holds the reflective metadata of one descriptor class and works out, once at construction, the
 * lookups built from it: the primary constructor with its parameters by name, field maps keyed by
 * REST name, repository column and property name, and the key, descriptive, relation and
 * REST-readable field lists. Equality rests on the descriptor class alone, and aggregatedBy is the
 * only field set after construction.
 */
package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudRestOperations
import java.io.Serializable
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

data class MetaDescriptor<D : Descriptor<*, *>>(
	override val type: Class<D>,
	override val fields: List<MetaField>,
	val entityType: Class<out HasBK<*>>,
	val keyFieldNames: Set<String>,
	val udtName: String,
	val viewName: String,
	val viewDeclared: Boolean,
	val column: String
) : Serializable, MetaHasFields<D> {

	/**
	 * The unchecked cast assumes the descriptor class has a primary constructor.
	 */
	override val constructor: KFunction<D> = type.kotlin.primaryConstructor as KFunction<D>
	override val constructorParameters: Map<String, KParameter> = constructor.parameters.associateBy { it.name!! }
	override val relFields = fields.filter { BK::class.java.isAssignableFrom(it.type) }
	override val nestedFields: List<MetaField> = listOf()
	/**
	 * associateBy keeps the last field for a repeated key, so a duplicate REST name or column
	 * hides earlier fields.
	 */
	override val fieldsRest: Map<String, MetaField> = fields.associateBy { it.restField }
	override val fieldsRepo: Map<String, MetaField> = fields.associateBy { it.repoColumn }
	override val fieldsService: Map<String, MetaField> = fields.associateBy { it.property.name }

	/**
	 * Fields whose read operation is [CrudRestOperations.OFF] are left out of REST reads.
	 */
	val fieldsRestRead: List<MetaField> = fields.filter { it.restOperations.read != CrudRestOperations.OFF }
	/**
	 * keyFields and descriptiveFields split fields by keyFieldNames in declaration order, and a
	 * key name with no matching field is ignored.
	 */
	val keyFields = fields.filter { keyFieldNames.contains(it.property.name) }
	val descriptiveFields: List<MetaField> = fields.filterNot { keyFieldNames.contains(it.property.name) }

	/** the (directly) aggregating fields of all MetaEntities referencing this descriptor's entity */
	var aggregatedBy = listOf<Aggregation>()

	override fun toString(): String {
		return "MetaDescriptor(type='${type.simpleName}', udt='$udtName', fields='${fields.size}')"
	}

	/**
	 * Two instances with the same type but different fields compare equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MetaDescriptor<*>) return false

		if (type != other.type) return false

		return true
	}

	override fun hashCode() = type.hashCode()

	data class Aggregation(val entity: MetaEntity<*>, val field: MetaField) : Serializable {
		override fun toString(): String {
			return entity.type.simpleName + "." + field.property.name
		}
	}
}
