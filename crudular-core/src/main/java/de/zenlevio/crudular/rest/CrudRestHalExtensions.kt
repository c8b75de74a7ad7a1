/*
 * Applies optional per-entity HAL customizations to the documents returned by create, read,
 * search, update and delete responses. Each constructor list becomes a map keyed by entity class,
 * so a call picks at most one customization from the MetaType's entity class and hands it the
 * document together with the type and the result. When no customization matches, the document
 * passes through unchanged, so callers can always chain these methods.
 */
package de.zenlevio.crudular.rest

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.associateUniqueByCustomizationType
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.hal.CrudHalCreate
import de.zenlevio.crudular.api.rest.hal.CrudHalDelete
import de.zenlevio.crudular.api.rest.hal.CrudHalRead
import de.zenlevio.crudular.api.rest.hal.CrudHalSearch
import de.zenlevio.crudular.api.rest.hal.CrudHalUpdate
import de.zenlevio.crudular.api.rest.hal.HalDocument

class CrudRestHalExtensions(
    create: List<CrudHalCreate<*>>,
    read: List<CrudHalRead<*>>,
    search: List<CrudHalSearch<*>>,
    update: List<CrudHalUpdate<*>>,
    delete: List<CrudHalDelete<*>>
) {
    /**
     * Keyed by entity class; every lookup below uses MetaType.entity.type as the key.
     */
    private val create: Map<Class<out HasBK<*>>, CrudHalCreate<*>> = create.associateUniqueByCustomizationType()
    private val read: Map<Class<out HasBK<*>>, CrudHalRead<*>> = read.associateUniqueByCustomizationType()
    private val search: Map<Class<out HasBK<*>>, CrudHalSearch<*>> = search.associateUniqueByCustomizationType()
    private val update: Map<Class<out HasBK<*>>, CrudHalUpdate<*>> = update.associateUniqueByCustomizationType()
    private val delete: Map<Class<out HasBK<*>>, CrudHalDelete<*>> = delete.associateUniqueByCustomizationType()

    /**
     * Returns null when no create customization exists for the entity class; the cast checks only
     * the raw interface, because the type argument is erased.
     */
    private fun <E : HasBK<*>> forCreate(type: MetaType<E>): CrudHalCreate<E>? =
        create[type.entity.type] as? CrudHalCreate<E>

    private fun <E : HasBK<*>> forRead(type: MetaType<E>): CrudHalRead<E>? =
        read[type.entity.type] as? CrudHalRead<E>

    private fun <E : HasBK<*>> forSearch(type: MetaType<E>): CrudHalSearch<E>? =
        search[type.entity.type] as? CrudHalSearch<E>

    private fun <E : HasBK<*>> forUpdate(type: MetaType<E>): CrudHalUpdate<E>? =
        update[type.entity.type] as? CrudHalUpdate<E>

    private fun <E : HasBK<*>> forDelete(type: MetaType<E>): CrudHalDelete<E>? =
        delete[type.entity.type] as? CrudHalDelete<E>

    /**
     * Lets the create customization rewrite the document; without one, halDoc is returned as
     * given.
     */
    fun <E : HasBK<*>> extendCreate(
        type: MetaType<E>,
        result: ReadResult<E, *>,
        halDoc: HalDocument<*>
    ): HalDocument<*> =
        forCreate(type)?.extendCreate(halDoc, type, result) ?: halDoc

    fun <E : HasBK<*>> extendRead(
        type: MetaType<E>,
        result: ReadResult<E, *>,
        halDoc: HalDocument<*>
    ): HalDocument<*> =
        forRead(type)?.extendRead(halDoc, type, result) ?: halDoc

    fun <E : HasBK<*>> extendSearch(
        type: MetaType<E>,
        search: Search<out E>,
        result: ReadResultList<E, *>,
        halDoc: HalDocument<*>
    ): HalDocument<*> =
        forSearch(type)?.extendSearch(halDoc, type, search, result) ?: halDoc

    /**
     * Single search hits go through the same search customization as the whole result list, so one
     * registration covers both.
     */
    fun <E : HasBK<*>> extendSearchItem(
        type: MetaType<E>,
        item: ReadResult<E, *>,
        halDoc: HalDocument<*>
    ): HalDocument<*> =
        forSearch(type)?.extendSearchItem(halDoc, type, item) ?: halDoc

    fun <E : HasBK<*>> extendUpdate(
        type: MetaType<E>,
        result: ReadResult<E, *>,
        halDoc: HalDocument<*>
    ): HalDocument<*> =
        forUpdate(type)?.extendUpdate(halDoc, type, result) ?: halDoc

    /**
     * A delete has only the key left, so the customization receives the BK instead of a read
     * result.
     */
    fun <E : HasBK<*>> extendDelete(
        type: MetaType<E>,
        key: BK<out E>,
        halDoc: HalDocument<*>
    ): HalDocument<*> =
        forDelete(type)?.extendDelete(halDoc, type, key) ?: halDoc

    companion object {
        /**
         * Instance with no customizations, so every extend method returns the document it was
         * given.
         */
        val NONE = CrudRestHalExtensions(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
    }
}
