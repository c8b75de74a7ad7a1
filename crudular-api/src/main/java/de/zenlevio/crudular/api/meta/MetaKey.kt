package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.BK
import java.io.Serializable
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

data class MetaKey<K : BK<*>>(
    override val type: Class<K>,
    override val fields: List<MetaField>,
) : MetaHasFields<K>,
    Serializable {

    /**
     * Key components that are themselves business keys, i.e. references to other entities.
     */
    override val relFields: List<MetaField> = fields.filter { BK::class.java.isAssignableFrom(it.type) }
    override val nestedFields: List<MetaField> = emptyList()

    /**
     * Fails if the key class has no primary constructor, as with a Java class.
     */
    override val constructor: KFunction<K> = type.kotlin.primaryConstructor as KFunction<K>
    /**
     * Parameter names must be present; a nameless parameter throws on the non-null assertion.
     */
    override val constructorParameters: Map<String, KParameter> = constructor.parameters.associateBy { it.name!! }

    override val fieldsRest: Map<String, MetaField> = fields.associateBy { it.restField }
    override val fieldsRepo = fields.associateBy { it.repoColumn }
    override val fieldsService = fields.associateBy { it.property.name }

    /**
     * Has components of simple type, so attributes of BKs are also flattened here.
     */
    lateinit var flattenedFields: List<MetaField> // simple fields, when nested, they are here as well

    /**
     * Has components that are simple values, that may come from an access of a nested BK.
     */
    lateinit var accessors: List<(BK<*>) -> Any?>
    /**
     * Builds a key from its flattened string components, in the order of flattenedFields.
     */
    lateinit var factory: (List<String>) -> K

    fun pathWithPlaceholders(): String {
        // builds a URI path with numbered placeholders; the rest field names are not escaped
        var i = 0
        // Example: flattened fields "name" and "code" give "/{name_0}/{code_1}".
        return flattenedFields.joinToString(prefix = "/", separator = "/") { "{${it.restField}_${i++}}" }
    }

    override fun toString(): String {
        return "MetaKey(type='${type.simpleName}', fields='${fields.size}')"
    }

    /**
     * Keys are equal by class alone, ignoring fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetaKey<*>) return false

        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }

    override fun create(args: List<*>): K = super.create(args)
    override fun create(args: Map<String, *>): K = super.create(args)
}
