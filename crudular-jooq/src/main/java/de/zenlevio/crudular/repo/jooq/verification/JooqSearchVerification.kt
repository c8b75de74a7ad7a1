package de.zenlevio.crudular.repo.jooq.verification

import de.zenlevio.crudular.api.entity.CrudSearchType
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.meta.CrudModelVerification
import de.zenlevio.crudular.meta.Finding
import de.zenlevio.crudular.repo.jooq.JooqBinding
import de.zenlevio.crudular.repo.jooq.JooqMetaData
import de.zenlevio.utils.toClass
import java.time.temporal.Temporal
import java.util.Date
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

/**
 * Checks every search configuration of the types stored in [repo] against the model and the jOOQ
 * schema of that repo, and reports each search condition whose path, column, condition or value
 * type does not fit.
 */
public class JooqSearchVerification(private val repo: String) : CrudModelVerification {

    override fun verify(model: MetaModel): List<Finding> =
        model.types.filter { it.entity.repo == repo }.flatMap { verifyType(it) }

    private fun verifyType(subject: MetaType<*>): List<Finding> {
        val dbMeta = subject.jooqDbMeta() ?: return emptyList() // only jOOQ-backed types are checked here
        return subject.searches.flatMap { it.fields }
            .flatMap { conditions(it) }
            .flatMap { verifyCondition(subject, dbMeta, it) }
    }

    private fun conditions(field: MetaSearchField): List<MetaSearchField> = listOf(field) + field.or

    /**
     * Each condition (the field and each of its or-alternatives) yields either resolution findings
     * or condition findings, never both, so one bad path reports one problem instead of a cascade.
     */
    private fun verifyCondition(subject: MetaType<*>, dbMeta: JooqMetaData, sf: MetaSearchField): List<Finding> = when (val resolution = resolve(subject, sf)) {
        is Resolution.Invalid -> listOf(finding(subject, sf, resolution.reason)) // path does not resolve against the model
        is Resolution.Target -> unresolvedColumnFindings(subject, dbMeta, sf, resolution)
            .ifEmpty { conditionFindings(subject, dbMeta, sf, resolution) }    // a column that did not resolve can't be type-checked
    }

    /**
     * Flags a path that is valid in the model but has no column in [JooqMetaData.searchFields].
     * Embedded element targets are never joined columns and are skipped.
     */
    private fun unresolvedColumnFindings(subject: MetaType<*>, dbMeta: JooqMetaData, sf: MetaSearchField, target: Resolution.Target): List<Finding> {
        if (target.embedded) return emptyList() // embedded element fields have no joined column
        if (sf.path.joinToString(".") in dbMeta.searchFields) return emptyList()
        val owner = target.owner.entity
        val why = if (owner.repo != subject.entity.repo)
            "it targets '${owner.type.simpleName}' in repo '${owner.repo}', which another schema owns - a search condition compiles to a join, so it cannot reach across repositories"
        else
            "column '${owner.repoTable}.${target.field.repoColumn}' did not resolve against the schema"
        return listOf(finding(subject, sf, "does not resolve to a searchable column: $why"))
    }

    private sealed interface Resolution {
        data class Invalid(val reason: String) : Resolution
        data class Target(
            val field: MetaField,             // the field the path ends at
            val owner: MetaType<*>,           // the MetaType that field belongs to
            val listSubject: Boolean,         // subject of the condition is a list
            val embedded: Boolean,            // ends at an embedded element rather than a mapped column
            val elementType: Class<*>?,       // element type when embedded, else null
            val elementField: MetaField? = null, // the matched key/descriptor field of a back reference element; null otherwise
        ) : Resolution
    }

    /**
     * Resolves the search path against the model: a single field, a chain of references ending in
     * a field, or a collection/back reference step followed by one element field.
     */
    private fun resolve(subject: MetaType<*>, sf: MetaSearchField): Resolution {
        val path = sf.path
        val first = subject.entity.fieldsService[path.first()] ?: return Resolution.Invalid("no such entity field '${path.first()}'")
        if (path.size == 1 && first.isBackRef) return wholeElementTarget(first, subject)
        if (path.size == 1) return targetOf(first, subject)
        // A first segment that is not a reference join can only be descended into as an embedded
        // collection or array. The full path is passed as both the remaining and the reporting
        // path.
        if (!first.isReferenceJoin) return resolveRecordArray(subject, first, path, path)

        var owner = subject
        // Every segment but the last must be a reference join, which moves the owner to the
        // referenced type. A back reference hands the remaining path, starting at that segment, to
        // the element-field resolution.
        path.dropLast(1).forEachIndexed { i, segment ->
            val next = owner.entity.fieldsService[segment] ?: return Resolution.Invalid("no such field '$segment' on '${owner.entity.type.simpleName}'")
            // path.drop(i) keeps the back reference segment itself at index 0, so
            // resolveRecordArray sees it at the same position as a first segment.
            if (next.isBackRef) return resolveRecordArray(owner, next, path.drop(i), path) // the rest of the path addresses element fields
            owner = next.takeIf { it.isReferenceJoin }?.referencedType ?: return Resolution.Invalid("segment '$segment' is not a reference, so '${path.joinToString(".")}' cannot be navigated")
        }
        val last = owner.entity.fieldsService[path.last()] ?: return Resolution.Invalid("no such field '${path.last()}' on referenced '${owner.entity.type.simpleName}'")
        if (last.isBackRef) return wholeElementTarget(last, owner)
        return targetOf(last, owner)
    }

    /**
     * A back reference end: its elements are matched by the referenced type's key type; without a
     * referenced key it is a plain target.
     */
    private fun wholeElementTarget(field: MetaField, owner: MetaType<*>): Resolution =
        when (val key = field.referencedType?.key) {
            null -> targetOf(field, owner)
            else -> Resolution.Target(field, owner, listSubject = true, embedded = true, elementType = key.type)
        }

    /**
     * [first] must be a collection/array field and [path] (starting at it) may name exactly one element
     * field: for a back reference it is looked up in the referenced type's key or descriptor, otherwise
     * among the properties of the element class.
     */
    private fun resolveRecordArray(subject: MetaType<*>, first: MetaField, path: List<String>, fullPath: List<String>): Resolution {
        if (!first.type.isCollectionOrArray()) return Resolution.Invalid("cannot descend into scalar field '${first.property.name}' with path '${fullPath.joinToString(".")}'")
        // Exactly two segments are accepted here: the collection field and one element field. For
        // example, "tags.name" passes but "tags.name.length" is rejected.
        if (path.size != 2) return Resolution.Invalid("embedded-array path '${fullPath.joinToString(".")}' may descend only one level into element fields")
        (first.referencedType?.takeIf { first.isBackRef })?.let { peer ->
            val field = peer.key.fieldsService[path[1]] ?: peer.descriptor?.fieldsService?.get(path[1])
                ?: return Resolution.Invalid("descriptor of '${peer.entity.type.simpleName}' has no business-key or descriptive field '${path[1]}'")
            // The target stays the list field, while elementField records the matched key or
            // descriptor field. referenceFindings and keyedElement depend on that field.
            return Resolution.Target(first, subject, true, embedded = true, field.type, field)
        }
        // When the element class can't be determined from the generic type argument, the target is
        // still accepted with an unknown element type. Later type checks on it are then skipped.
        val element = first.property.returnType.arguments.firstOrNull()?.type?.toClass() ?: return Resolution.Target(first, subject, true, embedded = true, null)
        val property = element.kotlin.memberProperties.firstOrNull { it.name == path[1] }
            ?: return Resolution.Invalid("element type '${element.simpleName}' has no field '${path[1]}'")
        return Resolution.Target(first, subject, true, embedded = true, property.returnType.toClass())
    }

    private fun targetOf(field: MetaField, owner: MetaType<*>) = Resolution.Target(field, owner, field.type.isCollectionOrArray(), embedded = false, elementType = null)

    private fun conditionFindings(subject: MetaType<*>, dbMeta: JooqMetaData, sf: MetaSearchField, target: Resolution.Target): List<Finding> {
        // a reference (business-key) search value is checked separately
        if (sf.referencedType != null) return referenceFindings(subject, sf, target)

        val out = mutableListOf<Finding>()
        // This is the search property's own type, not the field's. A list-valued property is what
        // IN requires.
        val listSubject = sf.type.isCollectionOrArray() // a list-valued search property
        if (sf.condition == CrudSearchType.IN) {
            if (!listSubject) out += finding(subject, sf, "condition IN requires a list-valued search property, but it is '${sf.type.simpleName}'")
            // a list field takes IN only on a keyed back reference element
            if (target.listSubject && !keyedElement(target)) out += finding(subject, sf, "condition IN cannot be applied to the list/array field '${target.field.property.name}'")
        } else if (listSubject) {
            out += finding(subject, sf, "list-valued search property '${sf.type.simpleName}' only makes sense with the IN condition")
        }
        // IS_NULL is checked only for its Boolean flag and returns before any column type check.
        // The value only says whether to test for null.
        if (sf.condition == CrudSearchType.IS_NULL) {
            if (!sf.type.isBoolean()) out += finding(subject, sf, "condition IS_NULL requires a Boolean search property, but it is '${sf.type.simpleName}'")
            return out
        }

        val effective = effectiveTarget(dbMeta, sf, target) // jooqType null = column type not known here
        val columnType = effective.jooqType ?: return out
        // an IN value is a list; its element type is checked against the column
        val value = if (sf.condition == CrudSearchType.IN) sf.elementClass() else sf.type

        when (sf.condition) {
            in TEXT_CONDITIONS -> if (!columnType.isTextual()) out += finding(subject, sf, "condition ${sf.condition} requires a text column, but '${target.field.property.name}' maps to '${columnType.simpleName}'")
            in ORDER_CONDITIONS -> {
                // ORDER conditions report a non-orderable column and still run the value type
                // check, so both findings can appear.
                if (!columnType.isOrderable()) out += finding(subject, sf, "condition ${sf.condition} requires a numeric/temporal column, but '${target.field.property.name}' maps to '${columnType.simpleName}'")
                out += typeMatch(subject, sf, value, effective, target.field)
            }
            else -> out += typeMatch(subject, sf, value, effective, target.field)
        }
        return out
    }

    /** True for a back reference whose matched element field, if there is one, is a business-key field. */
    private fun keyedElement(target: Resolution.Target): Boolean =
        target.field.isBackRef && target.elementField?.isBk != false

    /**
     * Business-key (reference) search value: the condition must be one a reference supports, and the
     * searched field must reference the same root entity as the search value.
     */
    private fun referenceFindings(subject: MetaType<*>, sf: MetaSearchField, target: Resolution.Target): List<Finding> {
        val out = mutableListOf<Finding>()
        // A single-valued reference supports only EQUALS. A list subject also allows CONTAINS and
        // IN.
        val allowed = if (target.listSubject) COLLECTION_KEY_CONDITIONS else setOf(CrudSearchType.EQUALS)
        if (sf.condition !in allowed) out += finding(subject, sf, "a business-key (reference) search supports only ${allowed.joinToString()}, not ${sf.condition}")
        val field = target.elementField ?: target.field // a matched element field is searched instead of the list field
        val fieldReferenced = field.referencedType
        val searchReferenced = sf.referencedType
        // A missing reference on either side counts as a mismatch. Comparing referenceRoot lets a
        // field that references a view of the searched entity still match.
        if (fieldReferenced == null || searchReferenced == null || fieldReferenced.referenceRoot() != searchReferenced.referenceRoot()) {
            val expected = searchReferenced?.entity?.type?.simpleName
            val actual = fieldReferenced?.entity?.type?.simpleName
            out += finding(subject, sf, "search value references '$expected', but ${if (actual == null) "field '${field.property.name}' is not a reference" else "field '${field.property.name}' references '$actual', which is not '$expected' nor a view of it"}")
        }
        return out
    }

    /**
     * The column type a condition is checked against, plus the owner's write/read value mappers for
     * that column. [jooqType] is null when the type is not known.
     */
    private class EffectiveTarget(
        val jooqType: Class<*>?,
        val writeMappers: List<RepoValueMapper<*, *>>,
        val readMappers: List<RepoValueMapper<*, *>>,
    )

    /**
     * Resolution order: embedded targets take the element type. A path with no joined column falls
     * back to the model type, with no mappers. An array column is checked by its component type.
     * Otherwise the joined column type is used, with the owner's mappers for that field's column.
     */
    private fun effectiveTarget(subjectDbMeta: JooqMetaData, sf: MetaSearchField, target: Resolution.Target): EffectiveTarget {
        if (target.embedded) return EffectiveTarget(target.elementType, emptyList(), emptyList())
        val joined = subjectDbMeta.searchFields[sf.path.joinToString(".")]
            ?: return EffectiveTarget(target.field.modelValueType(), emptyList(), emptyList()) // no joined column - fall back to the model type
        if (joined.type.isArray) return EffectiveTarget(joined.type.componentType, emptyList(), emptyList()) // array column: check its element type
        val ownerDbMeta = target.owner.jooqDbMeta()
        return EffectiveTarget(joined.type, ownerDbMeta?.writeMappers?.get(target.field.repoColumn).orEmpty(), ownerDbMeta?.readMappers?.get(target.field.repoColumn).orEmpty())
    }

    /** The jOOQ meta data of this type, or null if it isn't jOOQ-backed or can't be read. */
    private fun MetaType<*>.jooqDbMeta(): JooqMetaData? = runCatching { (repoBinding as? JooqBinding)?.dbMeta }.getOrNull()

    private fun typeMatch(subject: MetaType<*>, sf: MetaSearchField, value: Class<*>?, target: EffectiveTarget, field: MetaField): List<Finding> {
        val column = target.jooqType ?: return emptyList() // column type unknown - nothing to check
        if (value == null) return emptyList()
        // A null value class (an undeterminable element type) was already accepted above, so
        // compatibility is only evaluated on known types.
        return if (compatible(value, target)) emptyList()
        else listOf(finding(subject, sf, "search value type '${value.simpleName}' is not compatible with field '${field.property.name}' mapped to column type '${column.simpleName}'"))
    }

    /**
     * Compatible if value and column type are assignable either way (primitives boxed), or a write
     * mapper accepts the value, or a read mapper produces it.
     */
    private fun compatible(value: Class<*>, target: EffectiveTarget): Boolean {
        val column = target.jooqType ?: return true
        val boxedValue = value.boxed()
        val boxedColumn = column.boxed()
        // Boxing first makes int and Integer compare as the same type. Assignability either way
        // accepts, for example, an Integer value against a Number column and the reverse.
        if (boxedValue.isAssignableFrom(boxedColumn) || boxedColumn.isAssignableFrom(boxedValue)) return true
        // A write mapper accepts a value that is a subtype of its input type. A read mapper
        // accepts a value its output type can be assigned to.
        if (target.writeMappers.any { it.from.boxed().isAssignableFrom(boxedValue) }) return true
        if (target.readMappers.any { it.to.boxed().isAssignableFrom(boxedValue) }) return true
        return false
    }

    private fun finding(subject: MetaType<*>, sf: MetaSearchField, reason: String): Finding =
        Finding("${where(subject, sf)}: $reason")

    private fun where(subject: MetaType<*>, sf: MetaSearchField): String {
        // The host name comes from the class that declares the property's backing field. A
        // property without a backing field falls back to the type's search class name.
        val host = sf.property.javaField?.declaringClass?.simpleName ?: subject.search.type.simpleName
        return "Search '$host.${sf.property.name}' (path '${sf.path.joinToString(".")}', ${sf.condition})"
    }

    private fun MetaField.modelValueType(): Class<*>? = if (type.isCollectionOrArray()) elementClass() else type
    private fun MetaField.elementClass(): Class<*>? = property.elementClass()
    private fun MetaSearchField.elementClass(): Class<*>? = property.elementClass()
    private fun KProperty<*>.elementClass(): Class<*>? = (returnType.arguments.firstOrNull()?.type)?.toClass()
    private fun Class<*>.isCollectionOrArray() = isArray || Collection::class.java.isAssignableFrom(this)
    private fun Class<*>.isTextual() = CharSequence::class.java.isAssignableFrom(this)
    private fun Class<*>.isBoolean() = this == Boolean::class.javaObjectType || this == Boolean::class.javaPrimitiveType
    /**
     * Text and char count as orderable because they compare lexicographically.
     */
    private fun Class<*>.isOrderable(): Boolean = Number::class.java.isAssignableFrom(this) || Temporal::class.java.isAssignableFrom(this) ||
            Date::class.java.isAssignableFrom(this) || isTextual() || this == Char::class.javaObjectType || this == Char::class.javaPrimitiveType
    private fun Class<*>.boxed(): Class<*> = BOXED[this] ?: this

    private companion object {
        val TEXT_CONDITIONS = setOf(
            CrudSearchType.EQUALS_IGNORE_CASE, CrudSearchType.STARTS_WITH, CrudSearchType.STARTS_WITH_IGNORE_CASE,
            CrudSearchType.ENDS_WITH, CrudSearchType.ENDS_WITH_IGNORE_CASE, CrudSearchType.CONTAINS, CrudSearchType.CONTAINS_IGNORE_CASE,
        )
        val ORDER_CONDITIONS = setOf(CrudSearchType.GREATER, CrudSearchType.GREATER_EQ, CrudSearchType.LESS, CrudSearchType.LESS_EQ)
        /** Conditions a reference search supports when its subject is a list. */
        val COLLECTION_KEY_CONDITIONS = setOf(CrudSearchType.EQUALS, CrudSearchType.CONTAINS, CrudSearchType.IN)
        /**
         * The key type is nullable because javaPrimitiveType is nullable. boxed() returns any
         * class not in this map unchanged.
         */
        val BOXED: Map<Class<*>?, Class<*>> = mapOf(
            Int::class.javaPrimitiveType to Int::class.javaObjectType, Long::class.javaPrimitiveType to Long::class.javaObjectType,
            Boolean::class.javaPrimitiveType to Boolean::class.javaObjectType, Double::class.javaPrimitiveType to Double::class.javaObjectType,
            Float::class.javaPrimitiveType to Float::class.javaObjectType, Short::class.javaPrimitiveType to Short::class.javaObjectType,
            Byte::class.javaPrimitiveType to Byte::class.javaObjectType, Char::class.javaPrimitiveType to Char::class.javaObjectType,
        )
    }
}
