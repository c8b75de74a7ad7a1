/*
 * Assembles a MetaType for an entity class from its entity description, its key class and a
 * matching Search class. The key class is the return type of the entity's key() method. The Search
 * class is chosen by name from the given candidates. A second pass, setFieldReferences, resolves
 * references between types and needs the full map of built types, so it must follow toType for
 * every class.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.data.DefaultSearch
import de.zenlevio.crudular.meta.MetaEntityUtils.crudEntity
import de.zenlevio.crudular.meta.MetaEntityUtils.setFieldReferences
import de.zenlevio.crudular.meta.MetaKeyUtils.crudKey
import de.zenlevio.crudular.meta.MetaKeyUtils.setFieldReferences
import de.zenlevio.crudular.meta.MetaSearchUtils.setFieldReferences
import de.zenlevio.crudular.meta.MetaSearchUtils.toSearch

object MetaTypeUtils {
    fun <T : HasBK<*>> Class<T>.toType(searches: List<Class<out Search<*>>>): MetaType<T>? {
        // getMethod throws NoSuchMethodException when the class has no public key() method.
        val key = findKeyType(this)
        val search = findSearchType(this, key, searches)
        // The key and search lookups run before this check, so they also run for classes that
        // yield no entity.
        val entity = crudEntity() ?: return null
        return MetaType(
            entity,
            key.crudKey(entity),
            search.toSearch(entity)
        )
    }

    private fun <T : HasBK<*>> findKeyType(entityType: Class<T>): Class<BK<T>> {
        @Suppress("UNCHECKED_CAST")
        return entityType.getMethod("key").returnType as Class<BK<T>>
    }

    // Looks for "<Entity>Search", then "<Key without suffix>Search", else falls back to DefaultSearch
    private fun <T : HasBK<*>> findSearchType(
        entityType: Class<T>, keyType: Class<*>, searches: List<Class<out Search<*>>>
    ): Class<Search<T>> {
        @Suppress("UNCHECKED_CAST")
        return (searches.find {
            // For entity a.OrderEntity with key a.OrderKey, a.OrderEntitySearch is tried first,
            // then a.OrderSearch.
            it.canonicalName == entityType.canonicalName + "Search"
        } ?: searches.find {
            it.canonicalName == keyType.canonicalName.removeSuffix("Key") + "Search"
        } ?: DefaultSearch::class.java) as Class<Search<T>>
    }

    /**
     * Resolves references in the entity, key and search parts in turn, against the same type map.
     */
    fun MetaType<*>.setFieldReferences(types: Map<Class<out BK<*>>, List<MetaType<*>>>) {
        entity.setFieldReferences(types)
        key.setFieldReferences(types)
        search.setFieldReferences(types)
    }
}
