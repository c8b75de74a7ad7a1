package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.repo.RepoBinding
import de.zenlevio.crudular.api.rest.LinkTemplates
import java.util.LinkedHashSet

data class MetaType<E : HasBK<*>>(
    val entity: MetaEntity<E>,
    val key: MetaKey<out BK<E>>,
    val search: MetaSearch<E>,
    /** Every search class bound to the entity; [search] is the primary one. */
    val searches: List<MetaSearch<E>> = listOf(search)
) {
    lateinit var repoBinding: RepoBinding
    var referencedBy: Map<MetaSearchField, MetaType<*>> = emptyMap()
    val linkTemplates = LinkTemplates(entity.repo, entity.restPath)
    var viewOf: MetaType<*>? = null
    var descriptor: MetaDescriptor<*>? = null

    /** The bound search of [type], the primary one when none is bound. */
    fun searchOf(type: Class<*>): MetaSearch<E> = searches.firstOrNull { it.type == type } ?: search

    fun referenceRoot(): MetaType<*> {
        // Returns the last type reached by following viewOf; a type that is no view returns
        // itself.
        var root: MetaType<*> = this
        val visited = LinkedHashSet<MetaType<*>>()
        // follow the viewOf chain, stopping on a cycle
        while (visited.add(root)) {
            val parent = root.viewOf ?: return root
            root = parent
        }
        return root
    }

    // identity is defined by the entity alone
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetaType<*>) return false
        return entity == other.entity
    }

    /**
     * Must stay consistent with equals: both depend only on entity, so mutable fields never change
     * a map key.
     */
    override fun hashCode() = entity.hashCode()
}
