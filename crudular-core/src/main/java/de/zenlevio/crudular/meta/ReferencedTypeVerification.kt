/*
 * Checks a MetaModel for references that did not resolve, without changing it. verify runs five
 * per-type checks and concatenates their Finding lists, then flattens them across model.types.
 * Each check filters one group of fields where referencedType is null, or tests the view base, and
 * turns each hit into one message. Nothing is shared between checks, so their order only fixes the
 * order of the findings.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType

/**
 * Reports fields whose referenced type could not be resolved: BK fields, key fields, descriptor
 * fields and back-reference collections of descriptors. It also reports entities declaring a
 * `viewOf` base that is not a scanned @CrudEntity.
 */
class ReferencedTypeVerification : CrudModelVerification {

    /**
     * Findings are grouped by type in model.types order, and within a type by the check order
     * below. An empty result means every checked reference resolved.
     */
    override fun verify(model: MetaModel): List<Finding> =
        model.types.flatMap { type ->
            type.bkFieldsWithoutReferencedType() +
                type.keyFieldsWithoutReferencedType() +
                type.descriptorFieldsWithoutReferencedType() +
                type.backRefsWithoutReferencedType() +
                type.viewOfWithoutBase()
        }

    /**
     * Each unresolved rel field yields its own finding, so an entity with two such fields produces
     * two findings.
     */
    private fun MetaType<*>.bkFieldsWithoutReferencedType(): List<Finding> =
        entity.relFields.filter { it.referencedType == null }.map { field ->
            Finding(
                "BK field '${entity.type.simpleName}.${field.property.name}' has no referenced type. " +
                "Ensure a @CrudEntity carrying a matching BK of type '${field.type.simpleName}' " +
                "is on the scanned classpath."
            )
        }

    /**
     * These fields belong to the key class, not the entity, so the message names both key.type and
     * entity.type to locate the field.
     */
    private fun MetaType<*>.keyFieldsWithoutReferencedType(): List<Finding> =
        key.relFields.filter { it.referencedType == null }.map { field ->
            Finding(
                "Key field '${key.type.simpleName}.${field.property.name}' has no referenced type, so " +
                "the business key of '${entity.type.simpleName}' cannot be rebuilt or read " +
                "- any by-key operation will fail. Ensure a @CrudEntity carrying a matching BK of " +
                "type '${field.type.simpleName}' is on the scanned classpath."
            )
        }

    /**
     * Unlike the back-reference check, this one flags every nested field with a null
     * referencedType, whatever its element type.
     */
    private fun MetaType<*>.descriptorFieldsWithoutReferencedType(): List<Finding> =
        entity.nestedFields.filter { it.referencedType == null }.map { field ->
            Finding(
                "Descriptor field '${entity.type.simpleName}.${field.property.name}' of type " +
                "'${field.type.simpleName}' is not a descriptor the model knows. " +
                "Ensure the descriptor's described entity is a scanned @CrudEntity."
            )
        }

    // Only collections whose element type is a Descriptor are expected to carry a referenced type
    private fun MetaType<*>.backRefsWithoutReferencedType(): List<Finding> =
        entity.descriptorListFields
            .filter { it.referencedType == null && it.elementType?.let(Descriptor::class.java::isAssignableFrom) == true }
            .map { field ->
                Finding(
                    "Back-reference collection '${entity.type.simpleName}.${field.property.name}' holds " +
                    "elements of '${field.elementType?.simpleName}', which is not a descriptor the " +
                    "model knows. Ensure the descriptor's described entity is a scanned @CrudEntity."
                )
            }

    /**
     * Yields at most one finding per type.
     */
    private fun MetaType<*>.viewOfWithoutBase(): List<Finding> {
        // A type with no declared view base has nothing to check.
        val base = entity.viewOfType ?: return emptyList()
        // A non-null viewOf means the declared base was found in the model, so there is nothing to
        // report.
        if (viewOf != null) return emptyList()
        return listOf(
            Finding(
                "'${entity.type.simpleName}' declares @CrudEntity(viewOf = ${base.simpleName}), but " +
                "'${base.simpleName}' is not a scanned @CrudEntity - reference identity would silently " +
                "anchor to the view instead of its base."
            )
        )
    }
}
