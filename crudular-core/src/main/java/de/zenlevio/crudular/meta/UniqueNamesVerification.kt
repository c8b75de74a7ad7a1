package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaHasFields
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.rest.CrudUriUtils

/**
 * Reports name collisions in the model that leave entities or fields unreachable.
 *
 * These name spaces must each be collision-free:
 * - the effective REST URL prefix per entity metadata ([MetaModel.types]), as computed by [CrudUriUtils.uriPrefix];
 * - the REST field names (`restField`) within one type's entity and within one descriptor;
 * - the persistence column names (`repoColumn`) within one type's entity and within one descriptor.
 */
class UniqueNamesVerification : CrudModelVerification {

    /**
     * Returns an empty list when no name space has a collision, so a model without duplicates
     * produces no findings.
     */
    override fun verify(model: MetaModel): List<Finding> {
        // URL prefix findings come first, then findings per entity type, then per descriptor.
        val prefixFindings = uriPrefixFindings(model)
        val typeFindings = model.types.flatMap { fieldNameFindings("'${it.entity.type.simpleName}'", it.entity) }
        val descriptorFindings = model.descriptors.flatMap { fieldNameFindings("descriptor '${it.type.simpleName}'", it) }
        return prefixFindings + typeFindings + descriptorFindings
    }

    /**
     * Groups entity metadata by computed prefix rather than by restPath alone, so a default prefix
     * and an explicit restPath that resolve to the same string are still reported as a collision.
     */
    private fun uriPrefixFindings(model: MetaModel): List<Finding> =
        model.types
            .groupBy { with(CrudUriUtils) { it.entity.uriPrefix() } }
            .filterValues { it.size > 1 }
            .map { (prefix, types) ->
                Finding(
                    "URL prefix '$prefix' is claimed by ${types.size} entities " +
                            "(${types.joinToString { it.entity.type.simpleName }}); all but one are unreachable " +
                            "over REST. Give each a distinct @CrudEntity(restPath = ...) or repo."
                )
            }

    /**
     * REST field names and repo columns are checked independently, so one field pair can produce
     * two findings.
     */
    private fun fieldNameFindings(owner: String, type: MetaHasFields<*>): List<Finding> =
        duplicates(owner, type.fields, "restField") { it.restField } +
                duplicates(owner, type.fields, "repoColumn") { it.repoColumn }

    /**
     * Yields one finding per duplicated name, listing every field that shares it; names occurring
     * once are dropped by the size filter.
     */
    private fun duplicates(
        owner: String,
        fields: List<MetaField>,
        kind: String,
        selector: (MetaField) -> String,
    ): List<Finding> =
        fields.groupBy(selector).filterValues { it.size > 1 }.map { (name, sharing) ->
            Finding(
                "$owner maps $kind '$name' from ${sharing.size} fields " +
                        "(${sharing.joinToString { it.property.name }}); the model indexes fields by $kind, so " +
                        "all but one are shadowed."
            )
        }
}
