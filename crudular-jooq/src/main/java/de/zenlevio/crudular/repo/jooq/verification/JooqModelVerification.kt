/*
 * Checks one repo's entity model against the jOOQ-generated schema and returns every mismatch as a
 * Finding instead of throwing. verify keeps only this repo's types, runs the per-type checks in
 * verifyType, then adds the checks that span types: shared tables and the id sequence. The
 * per-type checks cover tables, columns, keys, views, descriptors, back-references and search
 * paths. The table and composite lookup maps are built once at construction and then only read.
 * Type agreement goes through readable and writable, which also accept registered
 * RepoValueMappers, or through sameStorageType for ids and keys, which does not. viewChain links
 * each view type to its ancestors, so a composite or table of an ancestor also counts.
 */
package de.zenlevio.crudular.repo.jooq.verification

import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.ListMode
import de.zenlevio.crudular.api.meta.MetaDescriptor
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.security.CrudOperation
import de.zenlevio.crudular.meta.CrudModelVerification
import de.zenlevio.crudular.meta.Finding
import de.zenlevio.crudular.repo.RepoValueMappers
import de.zenlevio.crudular.repo.jooq.internal.DescriptorAttribute
import de.zenlevio.crudular.repo.jooq.internal.fieldAttributes
import de.zenlevio.crudular.repo.jooq.internal.keyAttributes
import de.zenlevio.crudular.service.CrudServiceReplacements

import org.jooq.EnumType
import org.jooq.Field
import org.jooq.Schema
import org.jooq.Table
import org.jooq.UDT

/**
 * Compares one jOOQ repo's entities against their tables, columns, keys and references, and
 * their descriptors against the composite types and views backing them.
 *
 * Only entities whose `repo` equals [repo] are verified.
 *
 * @param repo the repo name this verification covers
 * @param requireBaseKeyReferences report key fields that reference a view instead of its base
 * @param idSequenceName the sequence backing the synthetic id, `""` to skip the sequence check
 * @param serviceReplacements replaced service operations - these are not reported as writes to a view
 */
class JooqModelVerification(
    private val repo: String,
    private val schema: Schema,
    private val mappers: RepoValueMappers,
    private val requireBaseKeyReferences: Boolean = false,
    private val idSequenceName: String = "",
    private val serviceReplacements: CrudServiceReplacements = CrudServiceReplacements.NONE,
) : CrudModelVerification {

    /** the schema's tables by name */
    private val tablesByName: Map<String, Table<*>> = schema.tables.associateBy { it.name }

    /** composite types by lowercase name */
    private val udtsByName: Map<String, UDT<*>> = schema.udTs.associateBy { it.name.lowercase() }

    /**
     * Both the stored key and the argument are lowercased, so 'Person_Ref' finds a type generated
     * as 'person_ref'. If two composites differ only by case, associateBy keeps the last one.
     */
    private fun udt(typeName: String): UDT<*>? = udtsByName[typeName.lowercase()]

    /** the composite type word of a repo data type - the part after the last `.` */
    private fun componentUdtName(typeName: String): String = typeName.substringAfterLast('.')

    /**
     * Findings come in a fixed order: per-type findings in model order, then shared-table
     * findings, then the sequence finding. A model with no types for this repo yields an empty
     * list, because both trailing checks also return nothing for an empty list.
     */
    override fun verify(model: MetaModel): List<Finding> {
        val mine = model.types.filter { it.entity.repo == repo }
        return mine.flatMap { verifyType(it) } + sharedTableFindings(mine) + sequenceFindings(mine)
    }

    /** the configured id sequence must exist and yield a number */
    private fun sequenceFindings(types: List<MetaType<*>>): List<Finding> {
        // A blank name, including one that is only whitespace, turns the check off. A repo with no
        // entities needs no sequence, so nothing is reported.
        if (idSequenceName.isBlank() || types.isEmpty()) return emptyList()
        // The sequence name must match exactly, including case, unlike composite lookups.
        val sequence = schema.sequences.find { it.name == idSequenceName }
            ?: return listOf(
                Finding("Sequence '$idSequenceName' does not exist in schema '${schema.name}', but every insert draws the synthetic id from it. Add the sequence (Flyway) and regenerate the jOOQ sources, or point `crudular.repo.$repo.id-sequence-name` at the one you have."),
            )
        // The Java class jOOQ generated for the sequence's value, possibly a primitive.
        val type = sequence.dataType.type
        // Boxing first lets a primitive long pass as java.lang.Long, which is a Number. A
        // String-typed sequence fails this test and is reported.
        return if (Number::class.java.isAssignableFrom(type.boxed())) {
            emptyList()
        } else {
            listOf(Finding("Sequence '$idSequenceName' yields '${sequence.dataType.type.simpleName}', but the generated id is read back as a number."))
        }
    }

    /** Entities sharing a table must partition it by their single-table discriminators. */
    private fun sharedTableFindings(types: List<MetaType<*>>): List<Finding> =
        types.groupBy { it.entity.repoTable }
            .filterValues { it.size > 1 }
            .flatMap { (table, sharing) -> sharedTableFindings(table, sharing) }

    /**
     * Called only for tables that more than one entity of this repo maps to.
     */
    private fun sharedTableFindings(table: String, sharing: List<MetaType<*>>): List<Finding> {
        // Formats entity simple names as a quoted, comma-separated list for the messages.
        fun names(types: List<MetaType<*>>) = types.joinToString { "'${it.entity.type.simpleName}'" }
        // If any sharer lacks a discriminator, only this one finding is returned. The column and
        // value checks below therefore run only when every sharer declares one, which is what
        // makes the `!!` below hold.
        val undeclared = sharing.filter { it.entity.singleTableDiscriminator == null }
        if (undeclared.isNotEmpty()) {
            return listOf(Finding("Entities ${names(sharing)} share table '$table', but ${names(undeclared)} declare no @SingleTableDiscriminator - their reads are unfiltered and return the other entities' rows."))
        }

        val findings = mutableListOf<Finding>()
        // Cannot be null here: the early return above already handled every entity without a
        // discriminator.
        val discriminators = sharing.map { it.entity.singleTableDiscriminator!! }

        // the filters only partition the table if they all name the same column
        val columns = discriminators.map { it.field }.distinct()
        // Example: one entity discriminates on 'kind' and another on 'type'. That gives two
        // distinct columns, so this finding is added.
        if (columns.size > 1) {
            findings += Finding("Entities ${names(sharing)} share table '$table' but discriminate on different columns (${columns.joinToString { "'$it'" }}); the filters must partition the table, so they must name one column.")
        }

        // each entity needs its own discriminator value
        val clashing = sharing.groupBy { it.entity.singleTableDiscriminator!!.let { d -> d.field to d.value } }
            .filterValues { it.size > 1 }
        // One finding per duplicated pair, naming every entity that uses it.
        clashing.forEach { (discriminator, clash) ->
            findings += Finding("Entities ${names(clash)} share table '$table' and the same discriminator '${discriminator.first}' = '${discriminator.second}'; each entity needs a distinct value.")
        }
        return findings
    }

    /**
     * Checks one entity: its table, then every aspect of it against that table.
     */
    private fun verifyType(type: MetaType<*>): List<Finding> {
        val entity = type.entity
        // A missing table returns this single finding and skips all other checks for the type,
        // since they would all fail on the same cause.
        val table = tablesByName[entity.repoTable]
            ?: return listOf(Finding("Entity '${entity.type.simpleName}' (repo '$repo') maps to table '${entity.repoTable}', which does not exist in schema '${schema.name}'. Add the table (Flyway) and regenerate the jOOQ sources."))
        // Column names are matched exactly, with no case folding.
        val columns = table.fields().associateBy { it.name }

        // The helpers are independent of each other; the order of concatenation only sets the
        // order of the findings.
        return infrastructureFindings(type, table, columns) +
            keyConstraintFindings(type, table) +
            recordArraySearchFindings(type, columns) +
            viewFindings(type, table, columns) +
            baseAnchoredKeyFindings(type) +
            descriptorFindings(type) +
            entity.fieldsRepo.flatMap { (column, field) -> fieldFindings(type, table, columns, column, field) }
    }

    /**
     * Types without a descriptor have nothing to check here.
     */
    private fun descriptorFindings(type: MetaType<*>): List<Finding> {
        // Returns empty when there is no descriptor.
        val descriptor = type.descriptor ?: return emptyList()
        // First the composite type, then the table or view the flat fields are read from.
        return udtFindings(type, descriptor) + descriptorSourceFindings(type, descriptor)
    }

    /**
     * A composite is required when a `column` holds it or a list aggregates it; then shape
     * mismatches are errors. Otherwise they are warnings, and a missing composite is no finding.
     */
    private fun udtFindings(type: MetaType<*>, descriptor: MetaDescriptor<*>): List<Finding> {
        // If the descriptor's own composite exists, its shape is always checked. It is an error
        // only when compositeUse says the composite is required.
        val udt = udt(descriptor.udtName)
        if (udt != null) {
            return udtShapeFindings(
                type,
                descriptor,
                descriptor.udtName,
                udt,
                if (compositeUse(descriptor) != null) Finding.Severity.ERROR else Finding.Severity.WARNING,
            )
        }

        // Without its own composite, the descriptor needs no composite at all unless compositeUse
        // names a reason.
        val use = compositeUse(descriptor) ?: return emptyList()
        // a view may instead be stored as one of its ancestors' composites
        val fallbacks = viewChain(type).drop(1).mapNotNull { it.descriptor?.udtName }
        // An ancestor composite is accepted only if it exists and matches this type's own key and
        // descriptive attributes with no error. The first match ends the search.
        val accepted = fallbacks.any { name ->
            val composite = udt(name)
            composite != null && udtShapeFindings(type, descriptor, name, composite, Finding.Severity.ERROR).isEmpty()
        }
        if (accepted) return emptyList()

        // Example: own composite 'b_ref' and an ancestor composite 'a_ref' give "'b_ref' or
        // 'a_ref'".
        val names = (listOf(descriptor.udtName) + fallbacks).joinToString(" or ") { "'$it'" }
        return listOf(Finding("Descriptor '${descriptor.type.simpleName}' requires UDT $names in schema '${schema.name}', which does not exist, because $use. Add the composite type (Flyway) and regenerate the jOOQ sources."))
    }

    /** Why a composite MUST exist, or null when it is not required. */
    private fun compositeUse(descriptor: MetaDescriptor<*>): String? = when {
        // When a descriptor sets both column and aggregatedBy, the column reason is the one
        // reported.
        descriptor.column.isNotBlank() -> "it declares column='${descriptor.column}'"
        descriptor.aggregatedBy.isNotEmpty() -> "${descriptor.aggregatedBy.joinToString(" and ") { "'$it'" }} aggregates it"
        else -> null
    }

    /**
     * Attribute by attribute: the leaves of the business key followed by the descriptive
     * fields, compared by name and readable type.
     */
    private fun udtShapeFindings(
        type: MetaType<*>,
        descriptor: MetaDescriptor<*>,
        udtName: String,
        udt: UDT<*>,
        severity: Finding.Severity,
    ): List<Finding> {
        // The key leaves come first, so keyLeaves splits the positions. An index below it is a key
        // leaf, and any later index is a descriptive field.
        val expected = expectedAttributes(type, descriptor)
        val keyLeaves = type.key.keyAttributes().size
        val actual = udt.fields().toList()

        // A count mismatch is reported alone. Pairing attributes by position would misalign every
        // one after the gap.
        if (expected.size != actual.size) {
            return listOf(Finding("Descriptor '${descriptor.type.simpleName}' UDT '$udtName' has ${actual.size} attribute(s), but the descriptor flattens to ${expected.size} column(s) (business-key leaves + descriptive fields): ${expected.joinToString { "'${it.name}'" }}.", severity))
        }
        // Attributes are paired by position. Example: expected [code, name] against the
        // composite's [kode, name] gives a finding for attribute #1 only. A name mismatch hides a
        // type mismatch at the same position, because the when stops at its first match.
        return expected.zip(actual).mapIndexedNotNull { i, (attribute, dbField) ->
            val expectedType = attribute.field.type
            when {
                // Names match without regard to case, since the database may fold them.
                !dbField.name.equals(attribute.name, ignoreCase = true) -> Finding("Descriptor '${descriptor.type.simpleName}' UDT '$udtName' attribute #${i + 1} is named '${dbField.name}', but the descriptor's ${if (i < keyLeaves) "business-key leaf" else "descriptive field"} there is '${attribute.name}'.", severity)
                // Only the read direction is checked, because the composite is only decoded into
                // the descriptor here.
                !readable(expectedType, dbField.type) ->
                    Finding("Descriptor '${descriptor.type.simpleName}' UDT '$udtName' attribute #${i + 1} ('${dbField.name}') has type '${dbField.type.simpleName}', incompatible with the descriptor column of type '${expectedType.simpleName}'.", severity)
                else -> null
            }
        }
    }

    /** The type's ordered attribute list: key leaves, then descriptive fields. */
    private fun expectedAttributes(type: MetaType<*>, descriptor: MetaDescriptor<*>): List<DescriptorAttribute> =
        type.key.keyAttributes() +
            descriptor.descriptiveFields.flatMap { it.fieldAttributes() }

    /** this type, then its ancestors, nearest first; stops at a repeated type */
    private fun viewChain(type: MetaType<*>): List<MetaType<*>> {
        // Returns the type, then its viewOf ancestors, nearest first.
        val chain = mutableListOf<MetaType<*>>()
        var current: MetaType<*>? = type
        // The membership test stops a cycle. Example: A viewOf B and B viewOf A gives [A, B].
        while (current != null && current !in chain) {
            chain += current
            // The chain ends where a type has no viewOf.
            current = current.viewOf
        }
        return chain
    }

    /** Every composite a model may be stored as: its own and its ancestors'. */
    private fun acceptableUdtNames(entity: MetaType<*>): List<String> =
        viewChain(entity).mapNotNull { it.descriptor?.udtName }

    /** Whether a value of the named type decodes as this entity's descriptor. */
    private fun storedAs(typeName: String, entity: MetaType<*>): Boolean {
        // A type without a descriptor has no composite form at all.
        val descriptor = entity.descriptor ?: return false
        // The type name must equal, ignoring case, one of the composites of the type or its
        // ancestors.
        if (acceptableUdtNames(entity).none { it.equals(typeName, ignoreCase = true) }) return false
        // A matching name whose composite is not in the schema is accepted on the name alone.
        val udt = udt(typeName) ?: return true
        // A known composite must also match the shape with no error.
        return udtShapeFindings(entity, descriptor, typeName, udt, Finding.Severity.ERROR).isEmpty()
    }

    /** Where the descriptor's fields are read from, id and key columns included, for type agreement. */
    private fun descriptorSourceFindings(type: MetaType<*>, descriptor: MetaDescriptor<*>): List<Finding> {
        // Checks the table or view the descriptor is read from.
        val entity = type.entity
        val label = "Descriptor '${descriptor.type.simpleName}'"
        // viewName may also name a plain table, since lookup goes through the same table map.
        val view = tablesByName[descriptor.viewName]
        // Only an explicit view declaration makes a missing view an error. An undeclared view name
        // that does not resolve falls back to the entity table.
        if (view == null && descriptor.viewDeclared) {
            return listOf(Finding("$label declares view='${descriptor.viewName}', which does not exist in schema '${schema.name}'. Add the view (Flyway) and regenerate the jOOQ sources, or drop the declaration to read the descriptor from '${entity.repoTable}'."))
        }
        // without a view the descriptor is read from the entity table
        val source = view ?: tablesByName[entity.repoTable] ?: return emptyList()
        val columns = source.fields().associateBy { it.name }
        val findings = mutableListOf<Finding>()

        // a view is joined on the id, so it must match the entity's id type
        if (view != null) {
            // The view's id is found in the view's own columns, and the entity's id in the entity
            // table.
            val viewId = columns[entity.idFieldName]
            val entityId = tablesByName[entity.repoTable]?.field(entity.idFieldName)
            when {
                viewId == null -> findings += Finding("$label view '${source.name}' has no id column '${entity.idFieldName}'; the descriptor is joined on it.")
                // The types are compared without mappers. If the entity table lacks its id column,
                // this comparison is skipped.
                entityId != null && !viewId.type.sameStorageType(entityId.type) ->
                    findings += Finding("$label view '${source.name}' id column '${viewId.name}' has type '${viewId.type.simpleName}', but the descriptor is joined on it against '${entity.repoTable}.${entityId.name}' of type '${entityId.type.simpleName}'.")
            }
        }

        // `column`: the whole descriptor is read from that single UDT column
        if (descriptor.column.isNotBlank()) return findings + udtColumnFindings(label, type, descriptor, source, columns)

        // an incomplete flat shape next to a composite column is read through the composite
        if (!flatShapeComplete(type, descriptor, columns) && compositeColumn(type, columns) != null) return findings

        // a view rebuilds the key from its own columns
        if (view != null) type.key.fields.forEach { field ->
            val dbField = columns[field.repoColumn]
            // The id column of the referenced type's own table. It is null when the field has no
            // reference or when that table or column is missing.
            val referencedId = field.referencedType
                ?.let { tablesByName[it.entity.repoTable]?.field(it.entity.idFieldName) }
            when {
                dbField == null -> findings += Finding("$label view '${source.name}' has no business-key column '${field.repoColumn}' of '${entity.type.simpleName}'; the descriptor rebuilds the key from it.")
                // reference key field: the column must match the referenced id
                field.isBk -> if (referencedId != null && !dbField.type.sameStorageType(referencedId.type)) {
                    findings += Finding("$label view '${source.name}' foreign-key column '${field.repoColumn}' (reference '${entity.type.simpleName}.${field.property.name}') has type '${dbField.type.simpleName}', but the referenced id has type '${referencedId.type.simpleName}'.")
                }
                // Plain key fields need only a read path from the view column.
                !readable(field.type, dbField.type) -> findings += Finding("$label view '${source.name}' column '${field.repoColumn}' has type '${dbField.type.simpleName}', incompatible with the business-key field '${entity.type.simpleName}.${field.property.name}' of type '${field.type.simpleName}'.")
            }
        }

        // Each descriptive column must exist in the source and be readable into its field.
        descriptiveColumns(descriptor).forEach { (column, field) ->
            val dbField = columns[column]
            when {
                // The advice depends on whether a view is in use: add the column to the view, or
                // add the column or provide the declared view.
                dbField == null -> findings += Finding(
                    "$label descriptive column '$column' is missing from '${source.name}'. ${if (view == null) "Add the column, or provide the backing view '${descriptor.viewName}'." else "Add it to the view (Flyway) and regenerate the jOOQ sources."}",
                )
                !readable(field.type, dbField.type) -> findings += Finding("$label descriptive field '${field.property.name}' of type '${field.type.simpleName}' is not compatible with column '${source.name}.$column' of type '${dbField.type.simpleName}'.")
            }
        }
        return findings
    }

    /** Flat columns of the descriptive fields; key and descriptor fields expand to their attributes. */
    private fun descriptiveColumns(descriptor: MetaDescriptor<*>): List<Pair<String, MetaField>> =
        descriptor.descriptiveFields.flatMap { field ->
            if (!field.isBk && !field.isDescriptor) {
                listOf(field.repoColumn to field)
            } else {
                // Key and descriptor fields expand to the attribute names and fields they flatten
                // to.
                field.fieldAttributes().map { it.name to it.field }
            }
        }

    /** Whether every key and descriptive column is present flat in the source. */
    private fun flatShapeComplete(
        type: MetaType<*>,
        descriptor: MetaDescriptor<*>,
        columns: Map<String, Field<*>>,
    ): Boolean =
        type.key.fieldsRepo.keys.all { columns.containsKey(it) } &&
            descriptiveColumns(descriptor).all { (column, _) -> columns.containsKey(column) }

    /** The single column holding one of the type's composites, or null if none or several do. */
    private fun compositeColumn(type: MetaType<*>, columns: Map<String, Field<*>>): Field<*>? {
        // The composite names of the type and its ancestors.
        val names = acceptableUdtNames(type)
        // The result is null for zero or several matches, so an ambiguous source is never read
        // through a composite. componentUdtName drops any schema prefix: "public.person_ref" is
        // compared as "person_ref".
        return columns.values.singleOrNull { field ->
            names.any { it.equals(componentUdtName(field.dataType.typeName), ignoreCase = true) }
        }
    }

    /**
     * Checks the single column a descriptor declares through column=.
     */
    private fun udtColumnFindings(
        label: String,
        type: MetaType<*>,
        descriptor: MetaDescriptor<*>,
        source: Table<*>,
        columns: Map<String, Field<*>>,
    ): List<Finding> {
        // A missing column gives this one finding.
        val dbField = columns[descriptor.column]
            ?: return listOf(Finding("$label declares column='${descriptor.column}', which '${source.name}' does not have. Add the column (Flyway, holding a '${descriptor.udtName}' value) and regenerate the jOOQ sources, or drop the declaration to read the descriptor's fields flat off the row."))
        // The column's database type name without a schema prefix.
        val columnType = componentUdtName(dbField.dataType.typeName)
        // an Object-typed column is not checked
        return if (!storedAs(columnType, type) && dbField.type != Any::class.java) {
            // The message lists every acceptable composite, the type's own first.
            listOf(Finding("$label reads column '${source.name}.${descriptor.column}' of type '$columnType', but the descriptor is decoded from ${acceptableUdtNames(type).joinToString(" or ") { "a '$it'" }} value."))
        } else {
            emptyList()
        }
    }

    /** Key fields must reference the root of a view chain, not a view. */
    private fun baseAnchoredKeyFindings(type: MetaType<*>): List<Finding> {
        // Off unless the constructor enables it.
        if (!requireBaseKeyReferences) return emptyList()
        // Only reference key fields are examined; a field without a referenced type contributes
        // nothing.
        return type.key.relFields.mapNotNull { field ->
            val referenced = field.referencedType ?: return@mapNotNull null
            // The referenced type's own root is accepted; any other referenced type is reported
            // with its root named as the target.
            val root = referenced.referenceRoot()
            if (referenced == root) {
                null
            } else {
                Finding("Key field '${type.entity.type.simpleName}.${field.property.name}' references view '${referenced.entity.type.simpleName}'; reference the base '${root.entity.type.simpleName}' instead to keep identity anchored to the base table.")
            }
        }
    }

    private fun viewFindings(type: MetaType<*>, table: Table<*>, columns: Map<String, Field<*>>): List<Finding> {
        // Only entities that declare viewOf are checked here.
        if (type.entity.viewOfType == null) return emptyList()
        // viewOfType is declared, but viewOf did not resolve to a type of this repo.
        val base = type.viewOf
            ?: return listOf(Finding("Entity '${type.entity.type.simpleName}' declares viewOf='${type.entity.viewOfType?.simpleName}', which is not a scanned @CrudEntity in repo '$repo'."))
        // Without the base table, no further view checks can run.
        val baseTable = tablesByName[base.entity.repoTable]
            ?: return listOf(Finding("View '${type.entity.type.simpleName}' base '${base.entity.type.simpleName}' maps to table '${base.entity.repoTable}', which does not exist in schema '${schema.name}'."))
        val findings = mutableListOf<Finding>()
        // The view entity's own mapping must really be a VIEW in the schema.
        if (!table.options.type().isView) {
            findings += Finding("Entity '${type.entity.type.simpleName}' declares viewOf but its table '${table.name}' is not a VIEW.")
        }
        // The root of the whole chain, not the direct base, must be a real table. It is checked
        // only if it exists.
        val rootTable = tablesByName[type.referenceRoot().entity.repoTable]
        if (rootTable != null && !rootTable.options.type().isTable) {
            findings += Finding("View '${type.entity.type.simpleName}' base table '${rootTable.name}' is not a TABLE.")
        }
        // The view and base ids are compared without mappers, and only when both columns exist.
        val viewId = columns[type.entity.idFieldName]
        val baseId = baseTable.field(base.entity.idFieldName)
        if (viewId != null && baseId != null && !viewId.type.sameStorageType(baseId.type)) {
            findings += Finding("View '${table.name}' id '${viewId.name}' (${viewId.type.simpleName}) does not match base '${baseTable.name}' id '${baseId.name}' (${baseId.type.simpleName}).")
        }
        // Passing either form is enough; one finding covers failing both.
        if (!matchesForm1(type, base) && !matchesForm2(type, base)) {
            findings += Finding("View '${type.entity.type.simpleName}' of '${base.entity.type.simpleName}' matches neither supported form: (1) same id and business-key fields as the base, or (2) a single business-key field referencing the base.")
        }
        return findings
    }

    /** Same business-key columns with the same types as the base. */
    private fun matchesForm1(view: MetaType<*>, base: MetaType<*>): Boolean =
        view.key.fields.associate { it.repoColumn to it.type } == base.key.fields.associate { it.repoColumn to it.type }

    /** A single business-key field referencing the base. */
    private fun matchesForm2(view: MetaType<*>, base: MetaType<*>): Boolean {
        // Form 2 needs exactly one key field, and that field must be a reference.
        val single = view.key.fields.singleOrNull() ?: return false
        val referenced = single.referencedType ?: return false
        // Comparing roots accepts a reference to the base itself or to any type sharing its root.
        return referenced.referenceRoot() == base.referenceRoot()
    }

    /** A table should have unique constraints on the business key and on the id. */
    private fun keyConstraintFindings(type: MetaType<*>, table: Table<*>): List<Finding> {
        // Views and other non-tables are not checked for constraints.
        if (!table.options.type().isTable) return emptyList()
        // Each primary or unique key of the table becomes its set of column names.
        val uniqueColumns = table.keys.map { key -> key.fields.map { it.name }.toSet() }
        // A table with no keys at all gives no constraint findings here.
        if (uniqueColumns.isEmpty()) return emptyList()
        val findings = mutableListOf<Finding>()
        val bkColumns = type.key.fieldsRepo.keys
        // The discriminator joins the business key, because entities sharing a table may repeat
        // key values under different discriminators.
        val keyColumns = bkColumns + setOfNotNull(type.entity.singleTableDiscriminator?.field)
        // A constraint covers the key if its columns are a subset of the key columns. Example: key
        // {code} and discriminator 'kind' accept unique (kind, code), but not unique (code, name).
        // An empty business key skips the check.
        if (bkColumns.isNotEmpty() && uniqueColumns.none { keyColumns.containsAll(it) }) {
            findings += Finding(
                "Table '${table.name}' (entity '${type.entity.type.simpleName}') has no unique constraint covering the business key (${keyColumns.joinToString { "'$it'" }}); a business key is resolved by a scalar sub-select, so a duplicate makes every read of it fail. Add the constraint (Flyway).",
                Finding.Severity.WARNING,
            )
        }
        val idColumn = type.entity.idFieldName
        // The id must carry a key of exactly that single column; a composite key that includes the
        // id does not count.
        if (uniqueColumns.none { it == setOf(idColumn) }) {
            findings += Finding(
                "Table '${table.name}' (entity '${type.entity.type.simpleName}') has no primary key or unique constraint on the id column '$idColumn'; it is what the key sub-select returns and what every join compares.",
                Finding.Severity.WARNING,
            )
        }
        return findings
    }

    /** Id, discriminator and version columns, and writes to non-tables. */
    private fun infrastructureFindings(type: MetaType<*>, table: Table<*>, columns: Map<String, Field<*>>): List<Finding> {
        val entity = type.entity
        val findings = mutableListOf<Finding>()
        // The id column is found by exact name.
        val idField = columns[entity.idFieldName]
        // A missing id column and a non-numeric one are distinct findings; at most one of them is
        // reported.
        if (idField == null) {
            findings += Finding("Table '${table.name}' (entity '${entity.type.simpleName}') has no id column '${entity.idFieldName}'.")
        } else if (idField.type != Any::class.java && !Number::class.java.isAssignableFrom(idField.type.boxed())) {
            findings += Finding("Id column '${table.name}.${idField.name}' (entity '${entity.type.simpleName}') has type '${idField.type.simpleName}'; it is written from a sequence and read back as a number, so it must be an integral column.")
        }
        // Warns when write operations target a non-table.
        findings += writeTargetFindings(type, table)
        val discriminator = entity.singleTableDiscriminator
        if (discriminator != null) {
            // The discriminator column must exist and hold text.
            val dbField = columns[discriminator.field]
            // The length check runs only for text columns that exist. Example: length 3 and value
            // 'PERSON' (6 characters) is in 1 until 6, so it is reported; length 0 is not.
            when {
                dbField == null -> findings += Finding("Table '${table.name}' (entity '${entity.type.simpleName}') has no discriminator column '${discriminator.field}' required by @SingleTableDiscriminator.")
                // The check uses the generated Java class as it is, so only CharSequence subtypes
                // such as String pass.
                !CharSequence::class.java.isAssignableFrom(dbField.type) -> findings += Finding("Discriminator column '${table.name}.${dbField.name}' (entity '${entity.type.simpleName}') has type '${dbField.type.simpleName}'; it is compared against the text value '${discriminator.value}', so it must be a text column.")
                // a length below 1 means no declared limit
                dbField.dataType.length() in 1 until discriminator.value.length -> findings += Finding("Discriminator column '${table.name}.${dbField.name}' (entity '${entity.type.simpleName}') holds ${dbField.dataType.length()} characters, too few for the value '${discriminator.value}'.")
            }
        }
        // A missing version column is not reported here; only an existing one is type-checked.
        val versionColumn = entity.versionFieldName
        if (versionColumn != null) {
            val dbField = columns[versionColumn]
            // Boxing lets a primitive int or long version column pass.
            if (dbField != null && !Number::class.java.isAssignableFrom(dbField.type.boxed())) {
                findings += Finding("Version column '${table.name}.${dbField.name}' (entity '${entity.type.simpleName}') has type '${dbField.type.simpleName}'; it is initialized to 1 and incremented on update, so it must be numeric. Rename the column, or point @CrudEntity(repoVersionField = ...) elsewhere.")
            }
        }
        return findings
    }

    /** Enabled, non-replaced write operations on an entity mapped to something other than a table. */
    private fun writeTargetFindings(type: MetaType<*>, table: Table<*>): List<Finding> {
        // A real table takes writes, so only views and other non-tables can yield a finding.
        if (table.options.type().isTable) return emptyList()
        val operations = type.entity.restOperations
        // Operations whose service is replaced are excluded, because the replacement does the
        // writing.
        val replaced = serviceReplacements.replaced(type.entity.type)
        // Each triple holds the operation name, its configured REST mode and the matching service
        // operation. Example: create on, update on but writing only back-references, delete off
        // gives just "create".
        val enabled = listOf(
            Triple("create", operations.create, CrudOperation.CREATE),
            Triple("update", operations.update, CrudOperation.UPDATE),
            Triple("delete", operations.delete, CrudOperation.DELETE),
        )
            .filter { (_, operation, replacement) -> operation != CrudRestOperations.OFF && replacement !in replaced }
            // an update that only rewrites back-reference lists does not write this table
            .filterNot { (name) -> name == "update" && writesOnlyBackRefs(type) }
            .map { it.first }
        // When nothing remains enabled, there is no finding.
        if (enabled.isEmpty()) return emptyList()
        // One warning lists every remaining operation together.
        return listOf(
            Finding(
                "Entity '${type.entity.type.simpleName}' enables ${enabled.joinToString()} but maps to '${table.name}', which is a ${table.options.type()}. A view takes writes only when the database can rewrite them - an auto-updatable view, or an INSTEAD OF trigger; otherwise map the entity to a table, implement the matching CrudService* to write the base tables yourself, or turn the operations off.",
                Finding.Severity.WARNING,
            ),
        )
    }

    /** Whether every updatable field is a writable back-reference list. */
    private fun writesOnlyBackRefs(type: MetaType<*>): Boolean {
        // The fields that take part in a REST update.
        val updatable = type.entity.fieldsRestUpdate
        // An empty list gives false, so an entity with no updatable fields still counts as writing
        // on update. Every field must be a back-reference whose list mode is set and is not
        // READ_ONLY.
        return updatable.isNotEmpty() && updatable.all {
            it.isBackRef && it.backRef?.listMode.let { mode -> mode != null && mode != ListMode.READ_ONLY }
        }
    }

    /**
     * Checks one column-to-field mapping of an entity against its table.
     */
    private fun fieldFindings(
        type: MetaType<*>,
        table: Table<*>,
        columns: Map<String, Field<*>>,
        column: String,
        field: MetaField,
    ): List<Finding> {
        // Back-references go through their own checks, because their column holds an array of
        // composites rather than a value.
        if (field.isBackRef) return backRefFindings(type, table, columns, column, field)
        // A missing column gives one finding and skips the type and nullability checks.
        val dbField = columns[column]
            ?: return listOf(Finding("Field '${type.entity.type.simpleName}.${field.property.name}' maps to column '${table.name}.$column', which does not exist. Adjust the Flyway migration or the @CrudField repoColumn."))
        // Reference fields are compared with the referenced id; all others with the value type,
        // including mappers.
        val findings = if (field.referencedType != null) {
            referenceFindings(type, table, column, dbField, field, field.referencedType!!)
        } else {
            valueTypeFindings(type, table, column, dbField, field)
        }
        // Nullability is checked for both kinds of field.
        return findings + nullabilityFindings(type, table, dbField, field)
    }

    /** Property and column nullability must agree; managed and defaulted columns may be NOT NULL. */
    private fun nullabilityFindings(type: MetaType<*>, table: Table<*>, dbField: Field<*>, field: MetaField): List<Finding> {
        // Views are not checked for nullability.
        if (!table.options.type().isTable) return emptyList()
        val entity = type.entity
        // Nullability comes from the Kotlin property, and the column's from the generated data
        // type.
        val nullableModel = field.property.returnType.isMarkedNullable
        val nullableColumn = dbField.dataType.nullable()
        // A non-null property on a nullable column is always reported.
        if (!nullableModel && nullableColumn) {
            return listOf(Finding("Field '${entity.type.simpleName}.${field.property.name}' is not nullable, but column '${table.name}.${dbField.name}' is nullable; a NULL row fails when the entity is constructed. Add NOT NULL (Flyway) or make the property nullable."))
        }
        // The id, version and discriminator columns are filled in by the repo, so NOT NULL is fine
        // for them.
        val managed = setOfNotNull(entity.idFieldName, entity.versionFieldName, entity.singleTableDiscriminator?.field)
        // A nullable property on a NOT NULL column is accepted if the field or column is managed,
        // or the column has a default or identity. Example: `note: String?` on a NOT NULL `note`
        // column without a default is reported.
        if (nullableModel && !nullableColumn && !field.dbManaged && dbField.name !in managed &&
            !dbField.dataType.defaulted() && !dbField.dataType.identity()
        ) {
            return listOf(Finding("Field '${entity.type.simpleName}.${field.property.name}' is nullable, but column '${table.name}.${dbField.name}' is NOT NULL with no default; a null value is left to the column default and the insert fails. Add a default (Flyway) or make the property non-null."))
        }
        return emptyList()
    }

    /**
     * Back-reference fields are read from an array column of the referencing type's
     * composite: the descriptor must exist and the array's element type must be its composite.
     */
    private fun backRefFindings(
        type: MetaType<*>,
        table: Table<*>,
        columns: Map<String, Field<*>>,
        column: String,
        field: MetaField,
    ): List<Finding> {
        // Used as the prefix of every message below.
        val label = "Back-reference '${type.entity.type.simpleName}.${field.property.name}'"
        // SET_NULL findings come first and are kept by every return below.
        val findings = setNullFindings(label, field).toMutableList()
        // Without a referenced type, only the SET_NULL findings remain.
        val referencing = field.referencedType ?: return findings
        // The referencing type's descriptor decodes the array elements, so it must exist.
        val descriptor = referencing.descriptor
            ?: return findings + Finding("$label is decoded into descriptors of '${referencing.entity.type.simpleName}', which declares no @CrudDescriptor; a back-reference collection needs one to decode its array elements.")
        // The column must hold a pre-aggregated array.
        val dbField = columns[column]
            ?: return findings + Finding("$label has no read source: column '${table.name}.$column' does not exist. The collection is read from a pre-aggregated array column of '${descriptor.udtName}' - add it (Flyway, typically on this entity's view) and map the field to it with @CrudField(repoColumn = ...).")
        // This is null when the column is not an array.
        val element = dbField.dataType.arrayComponentDataType
        if (element == null) {
            findings += Finding("$label reads column '${table.name}.$column' of type '${dbField.type.simpleName}'; a back-reference collection is read from a pre-aggregated array column of '${descriptor.udtName}' (e.g. `${descriptor.udtName}[]`).")
            return findings
        }
        // The element type name without a schema prefix, compared the same way as a column
        // composite.
        val elementType = componentUdtName(element.typeName)
        // The element composite may be the referencing type's own composite or an ancestor's.
        if (!storedAs(elementType, referencing)) {
            findings += Finding("$label reads column '${table.name}.$column' with element type '$elementType', but its elements are decoded as '${descriptor.type.simpleName}', stored as UDT ${acceptableUdtNames(referencing).joinToString(" or ") { "'$it'" }}.")
        }
        return findings
    }

    /**
     * Search conditions that unnest an array of composites address the composite's attributes
     * by name; those attributes must exist in the UDT.
     */
    private fun recordArraySearchFindings(
        type: MetaType<*>,
        columns: Map<String, org.jooq.Field<*>>,
    ): List<Finding> = type.search.fields
        .flatMap { conditions(it) }
        // only a field and at most one element property are checked
        .filter { it.path.size <= 2 }
        .groupBy({ it.path.first() }, { it.path.getOrNull(1) })
        .flatMap { (fieldName, properties) -> elementAttributeFindings(type, columns, fieldName, properties) }

    /**
     * Checks the composite attributes that search paths through one field address.
     */
    private fun elementAttributeFindings(
        type: MetaType<*>,
        columns: Map<String, org.jooq.Field<*>>,
        fieldName: String,
        properties: List<String?>,
    ): List<Finding> {
        // Fields that are not in the service map are skipped.
        val field = type.entity.fieldsService[fieldName] ?: return emptyList()
        // Reference joins are not searched through an unnested array, so they are skipped.
        if (field.isReferenceJoin) return emptyList()
        // only array columns whose element type is a known composite are checked
        val element = columns[field.repoColumn]?.dataType?.arrayComponentDataType ?: return emptyList()
        // The array's element type name without a schema prefix.
        val udtName = componentUdtName(element.typeName)
        // An element type that is not a known composite is not checked.
        val udt = udt(udtName) ?: return emptyList()
        // Attribute names as generated; they are compared without regard to case below.
        val attributes = udt.fields().map { it.name }
        // Each distinct property is checked once. A null property means the path named only the
        // field.
        return properties.distinct().flatMap { property ->
            val addressed = if (property != null) "element field '$property'" else "the element's business key"
            val names = attributes.joinToString { "'$it'" }
            searchAttributes(field, property)
                .filterNot { name -> attributes.any { it.equals(name, ignoreCase = true) } }
                .map { name ->
                    Finding("Search '${type.search.type.simpleName}' unnests '${type.entity.type.simpleName}.$fieldName' on $addressed, so it addresses attribute '$name', which UDT '$udtName' does not have (it has $names). Name the composite type's attributes after the model.")
                }
        }
    }

    /** Attributes a search path addresses in the element composite. */
    private fun searchAttributes(field: MetaField, property: String?): List<String> {
        // Only back-references resolve a path through the referenced type; other fields address
        // the property name as it is.
        val referenced = if (field.isBackRef) field.referencedType else null
        if (referenced != null) {
            // without a property the path addresses the element's business key
            if (property == null) return referenced.key.keyAttributes().map { it.name }
            // The property is looked up among the referenced key fields first, then among its
            // descriptor fields. An unknown property addresses nothing.
            val element = referenced.key.fieldsService[property]
                ?: referenced.descriptor?.fieldsService?.get(property)
                ?: return emptyList()
            // A key or descriptor element expands to its flattened attribute names.
            return element.fieldAttributes().map { it.name }
        }
        // For a non-back-reference field: the property itself, or nothing when the path named only
        // the field.
        return listOfNotNull(property)
    }

    /** SET_NULL removal writes NULL into the child's foreign key, which must be nullable. */
    private fun setNullFindings(label: String, field: MetaField): List<Finding> {
        // Each early return below ends the check with no finding when a link is missing: no
        // back-reference data, another list mode, no child type, another repo, no key field, no
        // child table or no column.
        val backRef = field.backRef ?: return emptyList()
        if (backRef.listMode != ListMode.SET_NULL) return emptyList()
        val referencing = field.referencedType ?: return emptyList()
        // another repository's child table is not checked here
        if (referencing.entity.repo != repo) return emptyList()
        // The via property must be a business-key field of the child.
        val via = referencing.entity.fieldsService[backRef.via]?.takeIf { it.isBk } ?: return emptyList()
        val childTable = tablesByName[referencing.entity.repoTable] ?: return emptyList()
        // The foreign-key column is found in the child's own table by the via field's column name.
        val fkColumn = childTable.field(via.repoColumn) ?: return emptyList()
        // Only a NOT NULL foreign key is reported.
        return if (fkColumn.dataType.nullable()) {
            emptyList()
        } else {
            listOf(Finding("$label uses SET_NULL, but the child foreign key '${childTable.name}.${fkColumn.name}' ('${referencing.entity.type.simpleName}.${backRef.via}') is NOT NULL; removing a member nulls it. Drop the NOT NULL constraint (Flyway) or choose another list mode."))
        }
    }

    /**
     * A search field together with its or alternatives, in that order.
     */
    private fun conditions(field: MetaSearchField): List<MetaSearchField> = listOf(field) + field.or

    private fun valueTypeFindings(
        type: MetaType<*>,
        table: Table<*>,
        column: String,
        dbField: org.jooq.Field<*>,
        field: MetaField,
    ): List<Finding> {
        // Used as the message label for the field, and for its element when it is a collection.
        val label = "field '${type.entity.type.simpleName}.${field.property.name}'"
        // A non-collection field is compared with the column directly.
        if (!Collection::class.java.isAssignableFrom(field.type)) {
            return conversionFindings(label, field.type, dbField.type, table, column)
        }
        // a collection compares against an array column, element by element
        if (!dbField.type.isArray) return listOf(Finding("Type mismatch: $label is a collection, but column '${table.name}.$column' has type '${dbField.type.simpleName}', which is not an array. Map it to an array column (Flyway)."))
        // A collection whose element type is unknown is not checked further.
        val elementType = field.elementType ?: return emptyList()
        // The component of the Java array class; for String[] this is String.
        val componentType = dbField.type.componentType
        return conversionFindings("$label element", elementType, componentType, table, column)
    }

    /** Read and write directions are checked separately. */
    private fun conversionFindings(label: String, modelType: Class<*>, dbType: Class<*>, table: Table<*>, column: String): List<Finding> {
        // Example: model Instant against database OffsetDateTime with only a read mapper. The list
        // then holds just "write (model -> column)", and one finding names it.
        val missing = buildList {
            if (!readable(modelType, dbType)) add("read (column -> model)")
            if (!writable(modelType, dbType)) add("write (model -> column)")
        }
        // Types that work both ways give no finding.
        if (missing.isEmpty()) return emptyList()
        return listOf(Finding("Type mismatch: $label of type '${modelType.simpleName}' has no ${missing.joinToString(" and ")} path to column '${table.name}.$column' of type '${dbType.simpleName}'. ${advice(modelType, dbType)}"))
    }

    /** A hint matching the kind of model type. */
    private fun advice(modelType: Class<*>, dbType: Class<*>): String = when {
        // Entity types come first, because a stored entity value needs mappers in both directions.
        modelType.isEntityType() -> "A field or element type must be a BK subtype, a Descriptor subtype, or a type mapped to the DB type: as a stored value, '${modelType.simpleName}' needs RepoValueMappers to and from '${dbType.simpleName}'."
        // A Java enum against a jOOQ EnumType column has its own hint.
        modelType.isEnum && EnumType::class.java.isAssignableFrom(dbType) ->
            "A database-native enum column is not supported: store the enum as text, or register a RepoValueMapper for the generated '${dbType.simpleName}' type."
        else -> "Align the types or register a RepoValueMapper."
    }

    /** Whether the model type is an entity rather than a descriptor. */
    private fun Class<*>.isEntityType(): Boolean = HasBK::class.java.isAssignableFrom(this) && !Descriptor::class.java.isAssignableFrom(this)

    /**
     * Checks a foreign-key column against the referenced type and its ancestors.
     */
    private fun referenceFindings(
        type: MetaType<*>,
        table: Table<*>,
        column: String,
        dbField: org.jooq.Field<*>,
        field: MetaField,
        referenced: MetaType<*>,
    ): List<Finding> {
        val findings = mutableListOf<Finding>()
        // The referenced type and its ancestors, nearest first.
        val chain = viewChain(referenced)
        // Tables of the chain that exist in the schema; missing ones are left out.
        val referencedTables = chain.mapNotNull { tablesByName[it.entity.repoTable] }
        // the nearest type in the chain with a mapped table and id column
        val referencedId = chain.firstNotNullOfOrNull { viewType ->
            val viewTable = tablesByName[viewType.entity.repoTable] ?: return@firstNotNullOfOrNull null
            // A chain member whose table lacks its id column is skipped, so the search moves on to
            // the next ancestor.
            val idField = viewTable.field(viewType.entity.idFieldName) ?: return@firstNotNullOfOrNull null
            // Example: a reference to view V of base B uses V's id if V's table has one, and
            // otherwise B's id.
            viewTable to idField
        }

        // The foreign-key column must share the storage type of that id, without mappers.
        if (referencedId != null && !dbField.type.sameStorageType(referencedId.second.type)) {
            findings += Finding("Foreign-key column '${table.name}.$column' (reference '${type.entity.type.simpleName}.${field.property.name}') has type '${dbField.type.simpleName}', but the referenced id '${referencedId.first.name}.${referencedId.second.name}' has type '${referencedId.second.type.simpleName}'.")
        }

        // The target tables of every declared foreign key that includes this column.
        val declaredTargets = table.references
            .filter { fk -> fk.fields.any { it.name == column } }
            .map { it.key.table.name }
        // any table in the referenced type's view chain is an acceptable target
        val acceptableTargets = referencedTables.map { it.name }
        // This is reported only when there is a declared foreign key, there are chain tables, and
        // no target is among them. A column with no declared foreign key gives no finding.
        if (declaredTargets.isNotEmpty() && acceptableTargets.isNotEmpty() && declaredTargets.none { it in acceptableTargets }) {
            findings += Finding("Foreign key on '${table.name}.$column' (reference '${type.entity.type.simpleName}.${field.property.name}') references ${declaredTargets.joinToString { "'$it'" }}, but the model expects ${acceptableTargets.joinToString(" or ") { "table '$it'" }} (entity '${referenced.entity.type.simpleName}').")
        }
        return findings
    }

    /** Directly assignable in either direction, primitives boxed. */
    private fun assignable(modelType: Class<*>, dbType: Class<*>): Boolean {
        // Both sides are boxed first, so int and Integer count as the same type.
        val model = modelType.boxed()
        val db = dbType.boxed()
        // Either direction is enough. Example: Number against Long passes because Number is
        // assignable from Long.
        return model.isAssignableFrom(db) || db.isAssignableFrom(model)
    }

    /** Database value to model value: direct or a registered read mapping. */
    private fun readable(modelType: Class<*>, dbType: Class<*>): Boolean = assignable(modelType, dbType) || mappers.readMappers(dbType, modelType).isNotEmpty()

    /** Model value to database value: direct or a registered write mapping. */
    private fun writable(modelType: Class<*>, dbType: Class<*>): Boolean = assignable(modelType, dbType) || mappers.writeMappers(modelType, dbType).isNotEmpty()

    /** Same storage type, for id and key comparisons: assignable either way, without mappers. */
    private fun Class<*>.sameStorageType(other: Class<*>): Boolean = this.boxed().isAssignableFrom(other.boxed()) || other.boxed().isAssignableFrom(this.boxed())

    /**
     * Classes that are not primitive, and void, are returned unchanged.
     */
    private fun Class<*>.boxed(): Class<*> = BOXED[this] ?: this

    private companion object {
        /**
         * Maps each of the eight primitive classes to its wrapper, as used by boxed.
         */
        val BOXED: Map<Class<*>, Class<*>> = mapOf(
            Int::class.javaPrimitiveType!! to Int::class.javaObjectType,
            Long::class.javaPrimitiveType!! to Long::class.javaObjectType,
            Boolean::class.javaPrimitiveType!! to Boolean::class.javaObjectType,
            Double::class.javaPrimitiveType!! to Double::class.javaObjectType,
            Float::class.javaPrimitiveType!! to Float::class.javaObjectType,
            Short::class.javaPrimitiveType!! to Short::class.javaObjectType,
            Byte::class.javaPrimitiveType!! to Byte::class.javaObjectType,
            Char::class.javaPrimitiveType!! to Char::class.javaObjectType,
        )
    }
}
