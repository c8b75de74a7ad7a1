/*
 * Reports fields whose type or element type implements HasBK, is not a Descriptor, and lacks a
 * mapper for both writing and reading. verify walks every type's fields, fieldFindings checks the
 * field type and the element type, and each failure becomes a Finding. With the default empty
 * mapper list, every such field is reported.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper

class EntityFieldVerification(mappers: List<RepoValueMapper<*, *>> = emptyList()) : CrudModelVerification {

    /**
     * Source classes of write-enabled mappers; a type must also appear in readable to pass.
     */
    private val writable = mappers.filter { it.write }.map { it.from }.toSet()
    /**
     * Target classes of read-enabled mappers.
     */
    private val readable = mappers.filter { it.read }.map { it.to }.toSet()

    /**
     * Findings follow model type order, then field order; an empty list means no problems.
     */
    override fun verify(model: MetaModel): List<Finding> = model.types.flatMap { type ->
        type.entity.fields.flatMap { field -> fieldFindings(type, field) }
    }

    private fun fieldFindings(type: MetaType<*>, field: MetaField): List<Finding> {
        val label = "'${type.entity.type.simpleName}.${field.property.name}'"
        // One field can produce two findings, one for its own type and one for its element type.
        val typeFinding = if (isUnmappedEntity(field.type)) finding("Field $label is", field.type) else null
        val elementType = field.elementType
        val elementFinding =
            if (elementType != null && isUnmappedEntity(elementType)) finding("The elements of field $label are", elementType) else null
        return listOfNotNull(typeFinding, elementFinding)
    }

    // An entity type is only usable as a field type if a mapper both writes and reads it
    private fun isUnmappedEntity(type: Class<*>): Boolean = HasBK::class.java.isAssignableFrom(type) &&
        !Descriptor::class.java.isAssignableFrom(type) &&
        (type !in writable || type !in readable)

    private fun finding(subject: String, entity: Class<*>): Finding = Finding(
        "$subject typed with the entity '${entity.simpleName}' itself; a field or element type must be a BK subtype (a link), a Descriptor subtype (embedded), or a type mapped to the DB type. Reference the entity by its key or descriptor, or register a RepoValueMapper writing '${entity.simpleName}' and one reading it back."
    )
}
