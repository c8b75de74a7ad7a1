package de.zenlevio.crudular.repo

import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.associateUniqueByCustomizationType
import de.zenlevio.crudular.api.repo.CrudRepoAfterCreate
import de.zenlevio.crudular.api.repo.CrudRepoAfterUpdate
import de.zenlevio.crudular.api.repo.CrudRepoBeforeDelete

class CrudRepositoryListeners(
    creates: List<CrudRepoAfterCreate<*, *>>,
    updates: List<CrudRepoAfterUpdate<*, *>>,
    deletes: List<CrudRepoBeforeDelete<*, *>>
) {

    val create = creates.associateUniqueByCustomizationType()
    val update = updates.associateUniqueByCustomizationType()
    val delete = deletes.associateUniqueByCustomizationType()

    /**
     * Walks the entity class and then its member classes in order and returns the first one with a
     * registered listener, or null if none match.
     */
    fun <CC : CrudCustomization<*>> findListener(map: Map<Class<out HasBK<*>>, CC>, type: Class<out HasBK<*>>): CC? {
        for (entityType in listOf(type) + type.classes) {
            map[entityType]?.let { return it }
        }
        return null
    }

    companion object {
        /**
         * Shared instance with no listeners, for setups that register none.
         */
        val NONE = CrudRepositoryListeners(emptyList(), emptyList(), emptyList())
    }
}
