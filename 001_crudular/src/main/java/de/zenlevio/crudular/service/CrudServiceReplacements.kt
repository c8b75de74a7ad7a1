package de.zenlevio.crudular.service

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.associateUniqueByCustomizationType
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
     * Each map holds at most one override per entity type, as the helper's name says.
     */
    val create: Map<Class<out HasBK<*>>, CrudServiceCreate<*, *>> = associateUniqueByCustomizationType(creates)
    val read: Map<Class<out HasBK<*>>, CrudServiceRead<*, *>> = associateUniqueByCustomizationType(reads)
    val search: Map<Class<out HasBK<*>>, CrudServiceSearch<*, *, *>> = associateUniqueByCustomizationType(searches)
    val update: Map<Class<out HasBK<*>>, CrudServiceUpdate<*, *>> = associateUniqueByCustomizationType(updates)
    val delete: Map<Class<out HasBK<*>>, CrudServiceDelete<*, *>> = associateUniqueByCustomizationType(deletes)

    companion object {
        // Holds no overrides, so every operation goes straight to the repository.
        val NONE = CrudServiceReplacements(listOf(), listOf(), listOf(), listOf(), listOf())
    }
}
