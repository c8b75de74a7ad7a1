package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.SingleTableDiscriminator
import java.io.Serializable
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

data class MetaEntity<E : HasBK<*>>(
    override val type: Class<E>,
    override val fields: List<MetaField>,
    val restOperations: CrudRestOperations,
    val restPath: String,
    val repo: String,
    val repoTable: String,
    val idFieldName: String,
    val versionFieldName: String?,
    val singleTableDiscriminator: SingleTableDiscriminator?,
    val viewOfType: Class<out HasBK<*>>? = null,
    val description: String? = null,
    /** As the annotation declares them, before an exposure narrows [restOperations]. */
    val declaredRestOperations: CrudRestOperations = restOperations
) : MetaHasFields<E>, Serializable {
    /**
     * Resolved once in init from the primary constructor of type; the cast is unchecked, and a
     * class without a primary constructor makes init fail.
     */
    override val constructor: KFunction<E>
    /** all constructor parameter metas by name */
    override val constructorParameters: Map<String, KParameter>
    /** fields pointing to other entities */
    override val relFields: List<MetaField>
    /** Fields that are descriptors. */
    override val nestedFields: List<MetaField>
    /** The back-references. */
    val descriptorListFields: List<MetaField>
    /** MetaField by [MetaField.restField] */
    override val fieldsRest: Map<String, MetaField>
    /** MetaField by [MetaField.repoColumn] */
    override val fieldsRepo: Map<String, MetaField>
    /** MetaField by [MetaField.property]`.name` */
    override val fieldsService: Map<String, MetaField>
    /** Fields that shall be part of the create operation. */
    val fieldsRestCreate: List<MetaField>
    /** Fields that shall be part of the read operation. */
    val fieldsRestRead: List<MetaField>
    /** Fields that shall be part of the search operations. */
    val fieldsRestSearch: List<MetaField>
    /** Fields that shall be part of the update operation. */
    val fieldsRestUpdate: List<MetaField>

    init {
        constructor = type.kotlin.primaryConstructor as KFunction<E>
        // Parameter names are required; a nameless parameter throws here, and a later duplicate
        // name replaces the earlier one.
        constructorParameters = constructor.parameters.associateBy { it.name!! }
        relFields = fields.filter { BK::class.java.isAssignableFrom(it.type) }
        nestedFields = fields.filter { it.isDescriptor }
        descriptorListFields = fields.filter { it.isBackRef }
        // associateBy keeps the last field per key, so two fields sharing a restField, repoColumn
        // or property name leave only one reachable here.
        fieldsRest = fields.associateBy { it.restField }
        fieldsRepo = fields.associateBy { it.repoColumn }
        fieldsService = fields.associateBy { it.property.name }
        // A field belongs to an operation unless that operation returns exactly OFF; any other
        // value, including empty, keeps it in the list.
        fieldsRestCreate = fields.filter { it.restOperations.create != CrudRestOperations.OFF }
        fieldsRestRead = fields.filter { it.restOperations.read != CrudRestOperations.OFF }
        fieldsRestSearch = fields.filter { it.restOperations.search != CrudRestOperations.OFF }
        fieldsRestUpdate = fields.filter { it.restOperations.update != CrudRestOperations.OFF }
    }

    override fun toString(): String {
        return "MetaEntity(type='${type.simpleName}', storage='$repo', name='$restPath', fields='${fields.size}', " +
                "operations=$restOperations)"
    }

    /**
     * Identity is the entity class alone: two metas for the same type with different fields or
     * paths are equal, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetaEntity<*>) return false

        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(args: List<Any?>): E = super<MetaHasFields>.create(args) as E

    @Suppress("UNCHECKED_CAST")
    override fun create(args: Map<String, Any?>): E = super<MetaHasFields>.create(args) as E
}
