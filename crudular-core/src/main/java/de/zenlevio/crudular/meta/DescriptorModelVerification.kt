package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.ListMode
import de.zenlevio.crudular.api.meta.MetaDescriptor
import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.security.CrudOperation
import de.zenlevio.crudular.service.CrudServiceReplacements

/**
 * Validates a scanned model against the **BK/Descriptor split**.
 *
 * Rules, against the resolved [MetaModel]:
 *  - a `Descriptor<K, E>` names an `E` that is actually a `@CrudEntity` in the scanned model;
 *  - **at most one** descriptor per entity;
 *  - the descriptor's key fields match the entity's business key by **name and type**;
 *  - descriptive (non-key) fields are sane: a collection on a descriptor is reported (a descriptor carries
 *    flat values), a reference there has to resolve to a scanned entity's key or descriptor, and a field
 *    must be nullable or have a default value so a key-only descriptor is constructible without the database;
 *  - a `List` target of `@CrudBackRef` is `List<Descriptor>` — never `List<BK>` and never a plain list;
 *  - `@CrudBackRef(listMode = …)` is consistent with what the child *is*:
 *    [ListMode.SET_NULL] ⇒ the child's reference must be nullable;
 *    [ListMode.RELATION] ⇒ the child must be a pure link with exactly two `@BK` fields and no other
 *    attribute, otherwise [ListMode.RELATION_DESTRUCTIVE] is required;
 *  - `via` names a `@BK` field of the referencing entity;
 *  - a read-only back-reference collection that is exposed for create or update gets a warning.
 */
class DescriptorModelVerification(
    private val serviceReplacements: CrudServiceReplacements = CrudServiceReplacements.NONE,
) : CrudModelVerification {
    /**
     * Every check runs, and their findings are concatenated in this order, so one descriptor can
     * produce findings from several checks at once.
     */
    override fun verify(model: MetaModel): List<Finding> =
        unresolved(model) +
            onePerEntity(model.descriptors) +
            model.descriptors.flatMap { keyConsistency(it, model) + descriptiveFields(it) } +
            backRefFindings(model)

    /**
     * `Descriptor` implementations whose entity type argument could not be resolved, and descriptors whose
     * entity is not a scanned `@CrudEntity`.
     */
    private fun unresolved(model: MetaModel): List<Finding> =
        model.unresolvedDescriptors.map { (descriptor, entity) ->
            if (entity == null) {
                Finding(
                    "Class '${descriptor.simpleName}' implements Descriptor, but its entity type argument " +
                        "could not be resolved; it has to name a concrete @CrudEntity, directly or through " +
                        "its supertypes.",
                )
            } else {
                Finding(
                    "Descriptor '${descriptor.simpleName}' projects '${entity.simpleName}', which is not " +
                        "a scanned @CrudEntity.",
                )
            }
        }

    /** Exactly one descriptor per entity. */
    private fun onePerEntity(descriptors: List<MetaDescriptor<*>>): List<Finding> =
        descriptors.groupBy { it.entityType }.filterValues { it.size > 1 }.map { (entity, ds) ->
            Finding(
                "Entity '${entity.simpleName}' has ${ds.size} descriptors " +
                    "(${ds.joinToString { it.type.simpleName }}); exactly one is allowed.",
            )
        }

    private fun keyConsistency(descriptor: MetaDescriptor<*>, model: MetaModel): List<Finding> {
        // A null here means either no scanned entity or an entity without a business key. Both
        // produce the same "not a scanned @CrudEntity" finding, which can repeat a finding already
        // raised by unresolved.
        val entity = model.by(descriptor.entityType)?.key?.fields
        if (entity == null) {
            // No scanned entity (or no business key) to compare the descriptor's key against.
            return listOf(
                Finding(
                    "Descriptor '${descriptor.type.simpleName}' projects '${descriptor.entityType.simpleName}', " +
                        "which is not a scanned @CrudEntity.",
                ),
            )
        }
        val expected = entity.associate { it.property.name to it.type }
        val actual = descriptor.keyFields.associate { it.property.name to it.type }
        // Map equality ignores order, so key fields declared in a different order still match; a
        // renamed field, a changed type, or a missing or extra field fails. Two fields that share
        // a name collapse into one entry, and only the last type is kept.
        if (expected == actual) return emptyList()
        return listOf(
            Finding(
                "Descriptor '${descriptor.type.simpleName}' key fields ${fmt(actual)} do not match the " +
                    "business key of '${descriptor.entityType.simpleName}' ${fmt(expected)} (they must " +
                    "match by name and type).",
            ),
        )
    }

    /**
     * Sanity checks for descriptive (non-key) fields: a collection here is reported, a reference must
     * resolve to the key or descriptor of a scanned entity ([MetaField.referencedType]), and a field must be
     * nullable or have a default value, so a URI can rebuild a key-only descriptor without the database.
     */
    private fun descriptiveFields(descriptor: MetaDescriptor<*>): List<Finding> =
        descriptor.descriptiveFields.flatMap { field ->
            buildList {
                fun isReference(c: Class<*>?) =
                    c != null && (BK::class.java.isAssignableFrom(c) || HasBK::class.java.isAssignableFrom(c))
                // Collections are tested first, so a collection of references produces only the
                // collection finding, never the unresolved-reference one as well.
                if (Collection::class.java.isAssignableFrom(field.type)) {
                    // elementType may be null, for example for a raw collection; the message then
                    // leaves out the element type.
                    val elements = field.elementType?.let { " of '${it.simpleName}'" } ?: ""
                    add(
                        Finding(
                            "Descriptive field '${descriptor.type.simpleName}.${field.property.name}' is a " +
                                "collection$elements; a descriptor carries flat values - one column per " +
                                "field, a reference its referent's key leaves" +
                                if (isReference(field.elementType)) ", and a to-many back-reference " +
                                    "belongs on the entity." else ".",
                        ),
                    )
                } else if (isReference(field.type) && field.referencedType == null) {
                    add(
                        Finding(
                            "Descriptive field '${descriptor.type.simpleName}.${field.property.name}' " +
                                "references '${field.type.simpleName}', which is not the key or descriptor " +
                                "of a scanned @CrudEntity; a descriptive reference is stored flattened " +
                                "into that entity's business-key leaves.",
                        ),
                    )
                }
                // A default is read from the constructor parameter with the same name as the
                // property; a property with no matching constructor parameter counts as having no
                // default and must then be nullable.
                val hasDefault = descriptor.constructorParameters[field.property.name]?.isOptional == true
                if (!hasDefault && !field.property.returnType.isMarkedNullable) {
                    add(
                        Finding(
                            "Descriptive field '${descriptor.type.simpleName}.${field.property.name}' must " +
                                "be nullable or have a default value, so a key-only descriptor is " +
                                "constructible from a URI/key without the database.",
                        ),
                    )
                }
            }
        }

    /**
     * Checks every descriptor-list field of each entity: its `@CrudBackRef` declaration and its write
     * exposure. Operations replaced by a service are left to that service.
     */
    private fun backRefFindings(model: MetaModel): List<Finding> =
        model.types.flatMap { type ->
            val me = type.entity.type
            // Operations replaced by a service are taken out of both checks: an UPDATE replacement
            // turns off the listMode check below, and CREATE/UPDATE replacements stop the exposure
            // warning.
            val replaced = serviceReplacements.replaced(me)
            type.entity.descriptorListFields.flatMap { field ->
                declarationFindings(type, field, writesOwnUpdate = CrudOperation.UPDATE in replaced) +
                    writeExposureFindings(type, field, replaced)
            }
        }

    /**
     * A back-reference collection without a write mode (no `@CrudBackRef`, or `listMode = READ_ONLY`)
     * that is still exposed for create or update, with neither operation switched off on the entity or
     * field nor replaced by a service, is reported as a [Finding.Severity.WARNING].
     */
    private fun writeExposureFindings(
        type: MetaType<*>,
        field: MetaField,
        replaced: Set<CrudOperation>,
    ): List<Finding> {
        // Any listMode other than READ_ONLY declares how the collection is written.
        if (field.backRef?.listMode?.let { it != ListMode.READ_ONLY } == true) return emptyList()

        val entity = type.entity
        // OFF on either the entity or the field switches an operation off. Any other value,
        // including the default, counts as exposed.
        val create = entity.restOperations.create != CrudRestOperations.OFF &&
            field.restOperations.create != CrudRestOperations.OFF && CrudOperation.CREATE !in replaced
        val update = entity.restOperations.update != CrudRestOperations.OFF &&
            field.restOperations.update != CrudRestOperations.OFF && CrudOperation.UPDATE !in replaced
        val exposed = listOfNotNull("create".takeIf { create }, "update".takeIf { update })
        // With both create and update off or replaced, a read-only collection is consistent and
        // gets no finding.
        if (exposed.isEmpty()) return emptyList()

        return listOf(
            Finding(
                "Back-reference collection '${type.entity.type.simpleName}.${field.property.name}' is " +
                    "exposed for ${exposed.joinToString(" and ")} but is read-only (" +
                    (if (field.backRef == null) "no @CrudBackRef declares a write mode"
                     else "its listMode is ${ListMode.READ_ONLY}") + "). Either declare how it is " +
                    "written - @CrudBackRef(via = \"…\", listMode = …) - or say so explicitly with " +
                    "@CrudField(restOperations = CrudRestOperations(read = ON, search = ON)).",
                severity = Finding.Severity.WARNING,
            ),
        )
    }

    private fun declarationFindings(
        type: MetaType<*>,
        field: MetaField,
        writesOwnUpdate: Boolean,
    ): List<Finding> {
        // Fields with no @CrudBackRef produce no declaration findings; they are handled only by
        // writeExposureFindings.
        val backRef = field.backRef ?: return emptyList()
        val label = "@CrudBackRef on '${type.entity.type.simpleName}.${field.property.name}'"
        return buildList {
            if (!Collection::class.java.isAssignableFrom(field.type)) {
                add(Finding("$label is only valid on a List field."))
            } else {
                val elem = field.elementType
                // A null elementType counts as not a Descriptor, so an untyped list is reported
                // with the plain message.
                val isDescriptor = elem != null && Descriptor::class.java.isAssignableFrom(elem)
                if (!isDescriptor) {
                    // A List<BK> gets the more specific hint because a list of keys cannot be read
                    // back; any other element type gets the short message.
                    val isBk = elem != null && BK::class.java.isAssignableFrom(elem)
                    add(
                        Finding(
                            "$label must hold a List<Descriptor>" +
                                if (isBk) "; a List<BK> cannot be read - declare the referencing entity's " +
                                    "@CrudDescriptor and hold that." else ".",
                        ),
                    )
                }
            }
            // The child's `via` field is the anchor of every write path: listMode says how the write is
            // carried out on the far side of that reference, so each strategy is checked against what the
            // far side *is*.
            field.referencedType?.let { addAll(viaFindings(label, backRef.via, backRef.listMode, it, !writesOwnUpdate)) }
        }
    }

    private fun viaFindings(
        label: String,
        via: String,
        listMode: ListMode,
        referencing: MetaType<*>,
        checkWriteMode: Boolean,
    ): List<Finding> {
        val name = referencing.entity.type.simpleName
        // The named field must exist and be a @BK field; a plain scalar field of the same name is
        // rejected just like a missing one, since only a reference can anchor the back-reference.
        val ref = referencing.entity.fieldsService[via]?.takeIf { it.isBk }
            ?: return listOf(
                Finding(
                    "$label via='$via' must name a reference field on the referencing entity '$name'.",
                ),
            )
        // The write mode is only checked when the update is not replaced by a service.
        if (!checkWriteMode) return emptyList()

        return when (listMode) {
            ListMode.SET_NULL ->
                if (ref.property.returnType.isMarkedNullable) {
                    emptyList()
                } else {
                    listOf(
                        Finding(
                            "$label uses SET_NULL but the child reference '$name.$via' is not nullable.",
                        ),
                    )
                }

            ListMode.RELATION -> {
                val attributes = linkAttributes(referencing)
                when {
                    // The link *is* the relation: exactly two keys, and that is all.
                    attributes.isEmpty() && referencing.entity.fields.count { it.isBk } == 2 -> emptyList()
                    else -> listOf(
                        Finding(
                            "$label uses RELATION but '$name' is not a pure two-key link entity" +
                                (if (attributes.isEmpty()) "" else " (carries ${attributes.joinToString { it.property.name }})") +
                                "; use RELATION_DESTRUCTIVE to permit deleting link rows that carry " +
                                "attributes beyond their two keys.",
                        ),
                    )
                }
            }

            else -> emptyList()
        }
    }

    /**
     * The fields on the far side of a `RELATION` that would be destroyed by it: whatever makes the row
     * more than its keys. Version/id/discriminator bookkeeping is the repository's, not an attribute.
     */
    private fun linkAttributes(entity: MetaType<*>): List<MetaField> =
        entity.entity.fields.filter { !it.isBk && !isBookkeeping(entity.entity, it) }

    /**
     * A field counts as bookkeeping when the database manages it, when it is itself a
     * back-reference, or when its repository column is the entity's id, version or single-table
     * discriminator column. setOfNotNull drops whichever of these the entity lacks, so a null id
     * or version name never matches a null column.
     */
    private fun isBookkeeping(entity: MetaEntity<*>, field: MetaField): Boolean =
        field.dbManaged ||
            field.isBackRef ||
            field.repoColumn in setOfNotNull(
            entity.idFieldName,
            entity.versionFieldName,
            entity.singleTableDiscriminator?.field,
        )

    /**
     * Produces output like {id: Long, code: String}, in map iteration order.
     */
    private fun fmt(map: Map<String, Class<*>>) =
        map.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}: ${it.value.simpleName}" }
}
