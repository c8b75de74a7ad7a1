package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.entity.CrudBackRef
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.utils.camelCaseToKebabCase
import de.zenlevio.utils.camelToSnakeCase
import de.zenlevio.utils.toClass
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaField

/**
 * The meta model of a single field of an entity class. Holds some useful derived information about the field.
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "unused")
data class MetaField(
    val property: KProperty<*>,
    val restOperations: CrudRestOperations,
    val restField: String = camelCaseToKebabCase(property.name),
    val repoColumn: String = camelToSnakeCase(property.name),
    val dbManaged: Boolean = false,
    val description: String? = null,
    /** As the annotation declares them, before an exposure narrows [restOperations]. */
    val declaredRestOperations: CrudRestOperations = restOperations,
) {
    /**
     * Erased to a raw class, so generic arguments are lost here and read from the return type
     * separately for collections.
     */
    val type: Class<*> = property.returnType.toClass()

    /**
     * A collection might have an element type
     */
    val elementType = when {
        // Only the first type argument is taken, which fits lists and sets; for a star projection
        // the type is null, so elementType stays null.
        Collection::class.java.isAssignableFrom(type) ->
            property.returnType.arguments.firstOrNull()?.type?.toClass()
        else -> null
    }

    /**
     * Left null at construction and assigned after all meta types exist, since the referenced type
     * may not be built yet.
     */
    var referencedType: MetaType<*>? = null

    val isBk: Boolean = BK::class.java.isAssignableFrom(type)
    val isDescriptor: Boolean = Descriptor::class.java.isAssignableFrom(type)

    // 2 forms of having an annotation here, a java getter can be annotated and a kotlin property is backed by a java field
    // which itself is not annotated, so we have to check the getter as well
    val backRef = property.javaField?.getAnnotation(CrudBackRef::class.java) ?: property.javaGetter?.getAnnotation(
        CrudBackRef::class.java)

    /**
     * A collection of descriptors counts as a back reference even without the annotation.
     */
    val isBackRef =
        backRef != null || (elementType?.let { Descriptor::class.java.isAssignableFrom(it) } ?: false)

    /**
     * A null object gives null without invoking the getter.
     */
    fun value(obj: Any?): Any? = obj?.let { property.getter.call(obj) }

    /**
     * Back references are excluded, so only the owning side is treated as a join.
     */
    val isReferenceJoin get() = referencedType != null && !isBackRef

    override fun toString(): String {
        return "MetaField(type=$type, name='${property.name}', referencedType=$referencedType)"
    }

    /**
     * Equality uses only the property name and raw type, so two fields with different rest names
     * or columns still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetaField) return false

        if (property.name != other.property.name) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Hashes the same two values that equals compares, keeping the equals and hashCode contract.
     */
    override fun hashCode(): Int {
        var result = property.name.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
