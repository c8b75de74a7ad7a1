package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.security.CrudOperation
import kotlin.reflect.KProperty1

/**
 * Scope for one entity's exposure block. Operation functions may repeat; their grants add up. A `like`
 * operation copies the field set of another declared field operation, and [build] resolves those links into
 * one flat grant set.
 */
@CrudDsl
class EntityBuilder<E : HasBK<*>>(
    private val type: Class<E>,
    private val onIssue: (ExposureIssue) -> Unit,
) {

    private val grants = linkedMapOf<CrudOperation, OperationGrant>()
    private var primarySearch: Class<out Search<*>>? = null
    /**
     * Set by any search(...) call, including one without conditions, so build can detect a mix
     * with searchCustom.
     */
    private var searchDeclared = false
    private var searchCustomDeclared = false

    // --- operations -----------------------------------------------------------------------------------------------

    fun create(vararg fields: KProperty1<E, *>) = fieldOperation(CrudOperation.CREATE, fields)

    /**
     * Only records the link; build resolves it, so the linked operation may be declared later in
     * the block.
     */
    fun create(like: CrudOperation) = likeOperation(CrudOperation.CREATE, like)

    fun read(vararg fields: KProperty1<E, *>) = fieldOperation(CrudOperation.READ, fields)

    fun read(like: CrudOperation) = likeOperation(CrudOperation.READ, like)

    fun update(vararg fields: KProperty1<E, *>) = fieldOperation(CrudOperation.UPDATE, fields)

    fun update(like: CrudOperation) = likeOperation(CrudOperation.UPDATE, like)

    /**
     * Delete has no field list; declaring it always grants it whole.
     */
    fun delete() {
        grant(CrudOperation.DELETE).all = true
    }

    /**
     * The conventional search with the given conditions, type parameter inferred
     * (`search(TicketSearch::myProp)`). No conditions grant all of them.
     */
    fun search(vararg conditions: KProperty1<out Search<out E>, *>) {
        searchDeclared = true
        fieldOperation(CrudOperation.SEARCH, conditions)
    }

    /**
     * Expose a domain-specific [Search] class of the entity. Choosing two different classes in one block
     * reports an issue and drops the custom class.
     */
    inline fun <reified S : Search<out E>> searchCustom() = searchCustom(S::class.java)

    /**
     * Repeating the same class is accepted; only a different second class conflicts.
     */
    fun searchCustom(search: Class<out Search<out E>>) {
        val previous = primarySearch
        // After a conflict primarySearch is null, so any later different class reports again and
        // stays dropped.
        if (searchCustomDeclared && previous != search) {
            onIssue(ExposureIssue(
                "Two searchCustom classes in one block for ${type.name}: " +
                    "${previous?.name} and ${search.name}; the conventional class serves.",
                type
            ))
            // The custom flag stays set, so build still grants search whole.
            primarySearch = null
            return
        }
        searchCustomDeclared = true
        primarySearch = search
    }

    // --- terminal -------------------------------------------------------------------------------------------------

    /** Resolves the grants (links transitively) and seals the entity exposure. */
    fun build(): EntityExposure {
        // Mixing the conventional search with a custom class drops the custom class and reports the conflict.
        if (searchCustomDeclared && searchDeclared) {
            onIssue(ExposureIssue("search(...) and searchCustom on one entity: ${type.name} keeps the " +
                "search(...) whitelist on the conventional class.", type))
            // The flag check runs before the empty check, so a dropped custom class with no other
            // grant still yields an exposure with a search grant and no custom class.
            primarySearch = null
        } else if (searchCustomDeclared) {
            // A custom search class grants the search operation as a whole.
            grant(CrudOperation.SEARCH).all = true
        }
        // Nothing declared means unrestricted: a null operations map, not an empty one.
        if (grants.isEmpty() && primarySearch == null) return EntityExposure(type, null, null)
        // Each key resolves with a fresh visiting set, so one failed link empties only that
        // operation's fields.
        val operations = grants.keys.associateWith { resolvedFields(it) }
        return EntityExposure(type, operations, primarySearch)
    }

    // --- grant mechanics ------------------------------------------------------------------------------------------

    private fun grant(operation: CrudOperation) = grants.getOrPut(operation) { OperationGrant() }

    private fun fieldOperation(operation: CrudOperation, fields: Array<out KProperty1<*, *>>) {
        val grant = grant(operation)
        // Fields add to earlier fields; all stays true once any call gave no fields.
        if (fields.isEmpty()) grant.all = true else grant.fields.addAll(fields)
    }

    private fun likeOperation(operation: CrudOperation, like: CrudOperation) {
        grant(operation).likes.add(like)
    }

    private fun resolvedFields(operation: CrudOperation): Set<KProperty1<*, *>>? =
        when (val resolution = resolve(operation, mutableSetOf())) {
            // Null field set means unrestricted, matching EntityExposure.
            Resolution.All -> null
            // A broken link leaves the operation granted with no fields rather than dropping it.
            Resolution.Failed -> emptySet()
            is Resolution.Fields -> resolution.fields
        }

    private fun resolve(operation: CrudOperation, visiting: MutableSet<CrudOperation>): Resolution {
        val grant = grants[operation] ?: run {
            onIssue(ExposureIssue("like = $operation on ${type.name} names an operation the block does not declare.", type))
            return Resolution.Failed
        }
        // Visiting holds only the current chain; a second path to an already finished operation
        // resolves again without a cycle report.
        if (!visiting.add(operation)) {
            onIssue(ExposureIssue("like cycle over $operation on ${type.name}.", type))
            return Resolution.Failed
        }
        // An unrestricted grant ignores its own links, so they are never checked.
        if (grant.all) return Resolution.All
        val fields = grant.fields.toMutableSet()
        for (link in grant.likes) {
            if (link !in FIELD_OPERATIONS) {
                onIssue(ExposureIssue(
                    "like = $link on ${type.name} is no field operation (create, read, update).",
                    type
                ))
                return Resolution.Failed
            }
            when (val linked = resolve(link, visiting)) {
                // One unrestricted link makes the whole operation unrestricted, e.g. update(like =
                // READ) after read() grants update all fields.
                Resolution.All -> return Resolution.All
                Resolution.Failed -> return Resolution.Failed
                is Resolution.Fields -> fields.addAll(linked.fields)
            }
        }
        // Removed only on success; failure paths return early and leave the chain marked.
        visiting.remove(operation)
        return Resolution.Fields(fields)
    }

    private class OperationGrant {
        var all = false
        val fields = mutableSetOf<KProperty1<*, *>>()
        val likes = mutableSetOf<CrudOperation>()
    }

    private sealed interface Resolution {
        object All : Resolution
        object Failed : Resolution
        data class Fields(val fields: Set<KProperty1<*, *>>) : Resolution
    }

    companion object {
        // The operations whose field sets a like link may copy.
        private val FIELD_OPERATIONS = setOf(CrudOperation.CREATE, CrudOperation.READ, CrudOperation.UPDATE)
    }
}
