package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchOr
import de.zenlevio.crudular.api.entity.anyItemOn
import de.zenlevio.crudular.api.entity.anyOn
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudExposure
import de.zenlevio.crudular.api.rest.EntityExposure
import de.zenlevio.crudular.api.security.CrudOperation
import de.zenlevio.utils.propertiesOrderedByPrimaryConstructor
import kotlin.reflect.jvm.javaField

/**
 * Verifies the declarative [CrudExposure] against the mapped model:
 *
 * - every issue from loading the exposure ([CrudExposure.issues]) is an ERROR;
 * - every entry must name a *registered* entity - an entry for an unregistered entity is
 *   an ERROR because the grant applies to nothing;
 * - a `searchCustom<S>()` class must bind to the entry's entity;
 * - a granted operation must not be switched off by `@CrudEntity(restOperations)`;
 * - a CREATE/READ/UPDATE property list must name only existing, non-key fields that the
 *   corresponding `@CrudField(restOperations)` does not switch off;
 * - a SEARCH property must belong to the conventional Search class of the entity and
 *   match a condition of its Primary Search that is declared `rest = true`;
 * - a key field switched off for read by annotation is a WARNING, as its read is served
 *   regardless.
 *
 * Besides, every registered type is checked for mixed `@CrudSearchOr` groups,
 * unrenderable back-links, served conditions over unreadable fields and references to
 * surfaces that are not served.
 */
class ExposureVerification(private val exposure: CrudExposure) : CrudModelVerification {

    override fun verify(model: MetaModel): List<Finding> {
        // Registered types are looked up by their entity class. Entries whose class is missing
        // here fall into the unregistered branch.
        val registered = model.types.associateBy { it.entity.type }
        return buildList {
            // Loading issues are always reported first, as errors, before any entry is checked.
            exposure.issues.mapTo(this) { Finding(it.message, Finding.Severity.ERROR) }
            addAll(unresolvedSearchFindings(model))
            exposure.entities.forEach { (entityType, entry) ->
                val metaType = registered[entityType]
                if (metaType == null) {
                    add(
                        Finding(
                            "Exposure entry for '${entityType.name}' names an entity that is not registered " +
                                "(outside crudular.model.packages): the grant applies to nothing, and the entity " +
                                "meant to be served is silently not served.",
                            Finding.Severity.ERROR,
                        ),
                    )
                } else {
                    addAll(entryFindings(metaType, entry))
                }
            }
            // These checks run for every registered type, including types that have no exposure
            // entry.
            model.types.forEach { metaType ->
                addAll(mixedOrGroupFindings(metaType))
                addAll(unrenderableBackLinkFindings(metaType))
                addAll(conditionOnUnservedFieldFindings(metaType))
                addAll(notServedSurfaceFindings(metaType))
            }
        }
    }

    /**
     * For an entity serving any operation: readable references whose target has no item
     * endpoint, and back-references from entities that do not serve SEARCH.
     */
    private fun notServedSurfaceFindings(metaType: MetaType<*>): List<Finding> = buildList {
        // Only entities that serve at least one operation can render links, so the others produce
        // no surface findings.
        if (metaType.entity.restOperations.anyOn()) {
            metaType.entity.relFields.plus(metaType.entity.nestedFields).forEach { field ->
                if (field.restOperations.read != CrudRestOperations.OFF) {
                    // A field without a referenced type is no link and is skipped.
                    val target = field.referencedType ?: return@forEach
                    if (!target.entity.restOperations.anyItemOn()) {
                        add(
                            Finding(
                                "Reference '${metaType.entity.type.simpleName}.${field.property.name}' is " +
                                    "served, but its target '${target.entity.type.simpleName}' has no item " +
                                    "endpoint here: the link carries the not-served href and the client " +
                                    "resolves its uri through whichever sibling serves it.",
                                Finding.Severity.INFO,
                            ),
                        )
                    }
                }
            }
            // Each referring entity that does not serve SEARCH gets an INFO finding, not an error,
            // because the back-reference is dropped on purpose.
            metaType.referencedBy.forEach { (referringField, referencing) ->
                if (referencing.entity.restOperations.search == CrudRestOperations.OFF) {
                    add(
                        Finding(
                            "Back-reference from '${referencing.entity.type.simpleName}' to " +
                                "'${metaType.entity.type.simpleName}' through " +
                                "'${referringField.property.name}' is dropped: " +
                                "'${referencing.entity.type.simpleName}' does not serve SEARCH here.",
                            Finding.Severity.INFO,
                        ),
                    )
                }
            }
        }
    }

    private fun entryFindings(metaType: MetaType<*>, entry: EntityExposure): List<Finding> {
        val entity = metaType.entity
        val keyFieldNames = metaType.key.fields.map { it.property.name }.toSet()

        return buildList {
            entry.primarySearch?.let { adopted ->
                val target = adopted.searchEntityType()
                // A null target never equals the entity type, so an unbound type variable is
                // reported here with its own cause.
                if (target != entity.type) {
                    val cause = if (target == null) {
                        "its Search type argument is still a type variable"
                    } else {
                        "it binds to '${target.name}'"
                    }
                    add(
                        Finding(
                            "searchCustom class '${adopted.name}' does not bind to the exposure entry's " +
                                "'${entity.type.name}': $cause.",
                            Finding.Severity.ERROR,
                        ),
                    )
                } else {
                    add(
                        Finding(
                            "Primary Search of '${entity.type.simpleName}' is the custom class " +
                                "'${adopted.name}'.",
                            Finding.Severity.INFO,
                        ),
                    )
                }
            }

            CrudOperation.entries.forEach { operation ->
                if (!entry.grants(operation)) return@forEach
                val ops = entity.declaredRestOperations
                // The ceiling is checked against the declared annotation values, not the effective
                // ones, so an exposure grant cannot hide the conflict.
                if (ops.value(operation) == CrudRestOperations.OFF) {
                    add(
                        Finding(
                            "Exposure grants $operation on '${entity.type.simpleName}' past the annotation " +
                                "ceiling: @CrudEntity(restOperations) switches it off, so the grant serves nothing.",
                            Finding.Severity.ERROR,
                        ),
                    )
                }

                // A null property list means the whole operation is granted without a whitelist.
                // In that case only the ceiling check above applies.
                val granted = entry.fieldNames(operation) ?: return@forEach
                // DELETE falls into the else branch, since it has no property list to check.
                when (operation) {
                    CrudOperation.CREATE, CrudOperation.READ, CrudOperation.UPDATE -> {
                        addAll(fieldListFindings(metaType, operation, granted, keyFieldNames))
                    }
                    CrudOperation.SEARCH -> {
                        addAll(conditionListFindings(metaType, entry))
                    }
                    else -> Unit
                }
            }

            // This runs for every registered entry whether or not READ is granted, because key
            // fields are rendered as the entity's identity either way.
            keyFieldNames.forEach { keyField ->
                val field = entity.fieldsService[keyField] ?: return@forEach
                if (field.declaredRestOperations.read == CrudRestOperations.OFF) {
                    add(
                        Finding(
                            "Key field '${entity.type.simpleName}.$keyField' switches read off by annotation, " +
                                "but the business key renders the entity's identity, so its read is served " +
                                "regardless; the write operations keep the annotation's protection.",
                            Finding.Severity.WARNING,
                        ),
                    )
                }
            }
        }
    }

    /** CREATE/READ/UPDATE: a granted property list is a whitelist over the same operation's annotation. */
    private fun fieldListFindings(
        metaType: MetaType<*>,
        operation: CrudOperation,
        granted: Set<String>,
        keyFieldNames: Set<String>,
    ) = buildList {
        val entity = metaType.entity
        granted.forEach { fieldName ->
            val field = entity.fieldsService[fieldName]
            when {
                // Order matters here. The key test comes before the null test, so a key name is
                // always reported as a key and never as an unknown field.
                fieldName in keyFieldNames ->
                    add(
                        Finding(
                            "Key field '${entity.type.simpleName}.$fieldName' in the $operation whitelist: " +
                                "key fields are always served for a granted operation, so the entry suggests " +
                                "control that does not exist.",
                            Finding.Severity.ERROR,
                        ),
                    )

                field == null ->
                    add(
                        Finding(
                            "The $operation whitelist of '${entity.type.simpleName}' names '$fieldName', " +
                                "which is no field of the entity: the entry grants nothing.",
                            Finding.Severity.ERROR,
                        ),
                    )

                // Reached only with a non-null field, because the earlier branch catches null.
                field.declaredRestOperations.value(operation) == CrudRestOperations.OFF ->
                    add(
                        Finding(
                            "Exposure grants $operation on '${entity.type.simpleName}.$fieldName' past the " +
                                "annotation ceiling: @CrudField(restOperations) switches it off, so the grant " +
                                "serves nothing.",
                            Finding.Severity.ERROR,
                        ),
                    )
            }
        }
    }

    /**
     * SEARCH: the grant may only name properties of the conventional Search class of the
     * entity - others can only be served via `searchCustom`. A granted property must match
     * a condition of the entity's Primary Search that is declared `rest = true`.
     */
    private fun conditionListFindings(metaType: MetaType<*>, entry: EntityExposure) = buildList {
        val conventional = conventionalSearchType(metaType)
        // The SEARCH grant is read as properties from entry.operations, not as the name strings
        // passed in by the caller. A missing map or entry means nothing to check.
        val granted = entry.operations?.get(CrudOperation.SEARCH).orEmpty()
        granted.forEach grantedCondition@{ property ->
            val declaringClass = property.javaField?.declaringClass
            // A property without a backing field has a null declaring class and goes straight to
            // the name match. If no conventional Search exists, every declaring class counts as
            // non-conventional.
            if (declaringClass != null && declaringClass != conventional) {
                add(
                    Finding(
                        "search(...) on '${metaType.entity.type.simpleName}' names " +
                            "'${declaringClass.simpleName}.${property.name}', a property of a " +
                            "non-conventional class: use searchCustom<${declaringClass.simpleName}>() " +
                            "to serve it.",
                        Finding.Severity.ERROR,
                    ),
                )
                return@grantedCondition
            }
            // Matching is by property name only, against the Primary Search, which may differ from
            // the conventional class checked above.
            val condition = metaType.search.fieldsService[property.name]
            if (condition == null) {
                add(
                    Finding(
                        "The search whitelist of '${metaType.entity.type.simpleName}' names " +
                            "'${property.name}', which matches no condition of the Primary Search " +
                            "'${metaType.search.type.simpleName}': the entry grants nothing.",
                        Finding.Severity.ERROR,
                    ),
                )
            } else if (!condition.declaredRest) {
                add(
                    Finding(
                        "Exposure grants the search condition " +
                            "'${metaType.search.type.simpleName}.${property.name}' past the ceiling: " +
                            "it is declared rest = false, so the grant serves nothing.",
                        Finding.Severity.ERROR,
                    ),
                )
            }
        }
    }

    /**
     * A Search class whose `S` binds to no registered entity is never served and never
     * verified against a schema.
     */
    private fun unresolvedSearchFindings(model: MetaModel): List<Finding> =
        model.unresolvedSearches.map { (searchType, bound) ->
            val cause = if (bound == null) {
                "its Search type argument is still a type variable"
            } else {
                "'${bound.name}' is not a registered entity"
            }
            Finding(
                "Search class '${searchType.name}' binds to no registered entity ($cause): it is never " +
                    "served and never verified against a schema.",
                Finding.Severity.WARNING,
            )
        }

    /**
     * A conventional Search is named `<Entity>Search` or `<Key without "Key" suffix>Search`,
     * by canonical name.
     */
    private fun conventionalSearchType(metaType: MetaType<*>): Class<*>? {
        val entityName = "${metaType.entity.type.canonicalName}Search"
        // For a key class com.x.OrderKey this gives com.x.OrderSearch. If the key has no "Key"
        // suffix, removeSuffix leaves the name as it is, so com.x.OrderId gives
        // com.x.OrderIdSearch.
        val keyBasedName = "${metaType.key.type.canonicalName.removeSuffix("Key")}Search"
        // When several Search classes match, the first in the order of searches wins.
        return metaType.searches.map { it.type }.firstOrNull {
            it.canonicalName == entityName || it.canonicalName == keyBasedName
        }
    }

    /**
     * The alternatives of one `@CrudSearchOr` group mixing `rest = true` and `rest = false`
     * make the group count as `rest = false`.
     */
    private fun mixedOrGroupFindings(metaType: MetaType<*>): List<Finding> =
        metaType.searches.flatMap { search ->
            search.type.propertiesOrderedByPrimaryConstructor().mapNotNull { property ->
                val field = property.javaField
                // A property may carry one @CrudSearchField and the alternatives of @CrudSearchOr.
                // All of them are compared together, and a property with neither annotation yields
                // an empty list.
                val alternatives = listOfNotNull(field?.getAnnotation(CrudSearchField::class.java)) +
                    (field?.getAnnotation(CrudSearchOr::class.java)?.value?.toList() ?: emptyList())
                // More than one distinct rest value means both true and false occur. Zero or one
                // alternative can never be mixed.
                if (alternatives.map { it.rest }.distinct().size > 1) {
                    Finding(
                        "@CrudSearchOr group '${search.type.simpleName}.${property.name}' mixes " +
                            "rest = true and rest = false alternatives; the group counts as rest = false.",
                        Finding.Severity.WARNING,
                    )
                } else {
                    null
                }
            }
        }

    /**
     * A back-reference ([MetaType.referencedBy]) from an entity serving SEARCH rides on the
     * search condition through which it points here; a `rest = false` condition leaves the
     * back-link unrenderable.
     */
    private fun unrenderableBackLinkFindings(metaType: MetaType<*>): List<Finding> =
        metaType.referencedBy.mapNotNull { (referringField, referencing) ->
            val servesSearch = referencing.entity.restOperations.search != CrudRestOperations.OFF
            // A rest = false condition matters only when the referencing entity serves SEARCH.
            // Otherwise the back-reference is already reported as dropped by
            // notServedSurfaceFindings.
            if (servesSearch && !referringField.rest) {
                Finding(
                    "Back-reference from '${referencing.entity.type.simpleName}' to " +
                        "'${metaType.entity.type.simpleName}' goes through condition " +
                        "'${referringField.property.name}', which is rest = false: no back-link " +
                        "can be rendered.",
                    Finding.Severity.WARNING,
                )
            } else {
                null
            }
        }

    /**
     * A served search condition must only pass readable fields on its path; otherwise the
     * client can probe by search a value it never sees. The walk stops at the first
     * unresolvable segment.
     */
    private fun conditionOnUnservedFieldFindings(metaType: MetaType<*>): List<Finding> = buildList {
        // This checks the effective restOperations, not the declared ones. A type that does not
        // serve SEARCH exposes no conditions, so its paths are not walked.
        if (metaType.entity.restOperations.search == CrudRestOperations.OFF) return@buildList
        metaType.search.fieldsRest.forEach condition@{ condition ->
            var level: MetaType<*>? = metaType
            for (segment in condition.path) {
                val current = level
                // A null level means the previous segment was not a reference, so the path cannot
                // be followed further. The condition is dropped without a finding, as is one whose
                // segment names no field.
                if (current == null) return@condition
                val field = current.entity.fieldsService[segment] ?: return@condition
                if (field.restOperations.read == CrudRestOperations.OFF) {
                    add(
                        Finding(
                            "Search condition '${metaType.search.type.simpleName}.${condition.property.name}' " +
                                "is served, but '${current.entity.type.simpleName}.$segment' on its path " +
                                "is not readable: the client can probe by search a value it never sees.",
                            Finding.Severity.WARNING,
                        ),
                    )
                    // Only the first unreadable segment of a path is reported, so each condition
                    // yields at most one warning.
                    return@condition
                }
                // The next segment resolves against the referenced entity. For a plain field this
                // is null, and the next iteration stops there.
                level = field.referencedType
            }
        }
    }

    /**
     * This when has no else branch, so adding an operation to CrudOperation forces a new case
     * here.
     */
    private fun CrudRestOperations.value(operation: CrudOperation): String = when (operation) {
        CrudOperation.CREATE -> create
        CrudOperation.READ -> read
        CrudOperation.UPDATE -> update
        CrudOperation.SEARCH -> search
        CrudOperation.DELETE -> delete
    }
}
