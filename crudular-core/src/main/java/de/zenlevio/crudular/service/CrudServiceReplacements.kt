/*
 * Indexes the replacement services for each CRUD operation by the entity class they serve, and
 * reports which operations are replaced for a given class. The five maps are built once at
 * construction from the given lists through associateUniqueByCustomizationType, and the delegator
 * reads them by entity class on each call. NONE is an instance with all five maps empty.
 */
package de.zenlevio.crudular.service

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.associateUniqueByCustomizationType
import de.zenlevio.crudular.api.security.CrudOperation
import de.zenlevio.crudular.api.service.CrudServiceCreate
import de.zenlevio.crudular.api.service.CrudServiceDelete
import de.zenlevio.crudular.api.service.CrudServiceRead
import de.zenlevio.crudular.api.service.CrudServiceSearch
import de.zenlevio.crudular.api.service.CrudServiceUpdate

class CrudServiceReplacements(
    creates: List<CrudServiceCreate<*, *>>,
    reads: List<CrudServiceRead<*, *>>,
    searches: List<CrudServiceSearch<*, *, *>>,
    updates: List<CrudServiceUpdate<*, *>>,
    deletes: List<CrudServiceDelete<*, *>>,
) {
    /**
     * Each key is the entity class a service is registered for, as derived from the service by
     * associateUniqueByCustomizationType.
     */
    val create: Map<Class<out HasBK<*>>, CrudServiceCreate<*, *>> = creates.associateUniqueByCustomizationType()
    val read: Map<Class<out HasBK<*>>, CrudServiceRead<*, *>> = reads.associateUniqueByCustomizationType()
    val search: Map<Class<out HasBK<*>>, CrudServiceSearch<*, *, *>> = searches.associateUniqueByCustomizationType()
    val update: Map<Class<out HasBK<*>>, CrudServiceUpdate<*, *>> = updates.associateUniqueByCustomizationType()
    val delete: Map<Class<out HasBK<*>>, CrudServiceDelete<*, *>> = deletes.associateUniqueByCustomizationType()

    /** The operations replaced by a service for the entity class [type]. */
    fun replaced(type: Class<*>): Set<CrudOperation> = buildSet {
        // Only key membership counts; for example, a class with a read and a delete replacement
        // yields READ and DELETE.
        if (type in create) add(CrudOperation.CREATE)
        if (type in read) add(CrudOperation.READ)
        if (type in search) add(CrudOperation.SEARCH)
        if (type in update) add(CrudOperation.UPDATE)
        if (type in delete) add(CrudOperation.DELETE)
    }

    companion object {
        /**
         * With all maps empty, every operation goes straight to the repository.
         */
        val NONE = CrudServiceReplacements(listOf(), listOf(), listOf(), listOf(), listOf())
    }
}
