/*
 * Sends each CRUD call to a replacement service registered for the entity's class, and to the
 * repository when none is registered. Every method resolves the entity metadata from its argument
 * through the meta model, looks up that operation's map in the replacements by the entity class,
 * and casts the result to the typed service interface. For create and search, a replacement that
 * returns null falls back to the repository. For read, update and delete, the replacement's result
 * is returned as it is. Construction also stores the meta model in a companion variable that the
 * static expand helpers read, so an instance must exist before those helpers are called.
 */
package de.zenlevio.crudular.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.repo.CrudRepository
import de.zenlevio.crudular.api.service.CrudService
import de.zenlevio.crudular.api.service.CrudServiceCreate
import de.zenlevio.crudular.api.service.CrudServiceDelete
import de.zenlevio.crudular.api.service.CrudServiceRead
import de.zenlevio.crudular.api.service.CrudServiceSearch
import de.zenlevio.crudular.api.service.CrudServiceUpdate
import de.zenlevio.crudular.data.Expands
import kotlin.reflect.KProperty1

/**
 * This is the main query API - providing the means to create, read/search, update, delete stuff or domain objects.
 */
open class CrudServiceDelegator(
    val crudMetaModel: MetaModel,
    val replacements: CrudServiceReplacements,
    val repo: CrudRepository,
) : CrudService {

    init {
        // Publishes the meta model to the companion so the static expand helpers can reach it;
        // each new instance overwrites the value set by any earlier one.
        metaModel = crudMetaModel
    }

    //  -------------------------------------------------------------------------
    //  create
    //  -------------------------------------------------------------------------
    override fun <E : HasBK<K>, K : BK<*>> create(entity: E, expand: Expand?): ReadResult<E, K> {
        // Resolves metadata from the entity instance itself; its entity.type is the class used as
        // key into the replacement maps.
        val crudEntity = crudMetaModel.typeOf<E>(entity)
        // BK in _ is a compile time only type with no side-effects or additional implementation
        @Suppress("UNCHECKED_CAST")
        val createOverride = replacements.create[crudEntity.entity.type] as? CrudServiceCreate<E, K>
        // A registered replacement may decline by returning null, and then the repository creates
        // the entity instead, so a replacement can handle only some creates.
        return if (createOverride != null) {
            createOverride.create(entity, expand)
                ?: repo.create<E, K>(entity, expand)
        } else {
            repo.create<E, K>(entity, expand)
        }
    }

    //  -------------------------------------------------------------------------
    //  read
    //  -------------------------------------------------------------------------
    override fun <E : HasBK<K>, K : BK<*>> read(key: K, expand: Expand?): ReadResult<E, K>? {
        // The entity type is found from the key alone, since read receives no entity instance.
        val crudEntity = crudMetaModel.typeOf<E>(key)
        @Suppress("UNCHECKED_CAST")
        val readOverride = replacements.read[crudEntity.entity.type] as? CrudServiceRead<E, K>
        // Unlike create and search, a null from the replacement is returned directly, with no
        // repository fallback.
        return if (readOverride == null) {
            repo.read<E, K>(key, expand)
        } else {
            readOverride.read(key, expand)
        }
    }

    override fun <E, K, S> search(search: S, expand: Expand?): ReadResultList<E, K> where E : HasBK<K>, K : BK<*>, S : Search<E> {
        // The entity type is resolved from the search object, which is typed as Search of E.
        val crudEntity = crudMetaModel.typeOf<E>(search)
        @Suppress("UNCHECKED_CAST")
        val searchOverride = replacements.search[crudEntity.entity.type] as? CrudServiceSearch<E, K, S>
        // A null from the replacement falls back to the repository search, as in create.
        return if (searchOverride != null) {
            searchOverride.search(search, expand)
                ?: repo.search<E, K, S>(search, expand)
        } else {
            repo.search<E, K, S>(search, expand)
        }
    }

    //  -------------------------------------------------------------------------
    //  update
    //  -------------------------------------------------------------------------
    override fun <E : HasBK<K>, K : BK<*>> update(key: K, patches: FieldPatches<E>, expand: Expand?): ReadResult<E, K>? {
        // As in read, the key alone determines which entity class's replacement applies.
        val crudEntity = crudMetaModel.typeOf<E>(key)
        @Suppress("UNCHECKED_CAST")
        val updateOverride = replacements.update[crudEntity.entity.type] as? CrudServiceUpdate<E, K>
        // No fallback: whatever the replacement returns, including null, goes to the caller.
        return if (updateOverride == null) {
            repo.update<E, K>(key, patches, expand)
        } else {
            updateOverride.update(key, patches, expand)
        }
    }

    //  -------------------------------------------------------------------------
    //  delete
    //  -------------------------------------------------------------------------
    override fun <K : BK<*>> delete(key: K): Int {
        // Delete's signature carries only the key type, so the lookup is typed as HasBK of K; the
        // returned count comes from the replacement or the repository.
        val crudEntity = crudMetaModel.typeOf<HasBK<K>>(key)
        @Suppress("UNCHECKED_CAST")
        val deleteOverride = replacements.delete[crudEntity.entity.type] as? CrudServiceDelete<HasBK<K>, K>
        return if (deleteOverride != null) {
            deleteOverride.delete(key)
        } else {
            repo.delete(key)
        }
    }

    /***********************************************************************************************
     * Static helpers
     **********************************************************************************************/
    companion object {
        /**
         * Assigned by each constructor call; reading it before any instance exists throws
         * UninitializedPropertyAccessException, as with any lateinit property.
         */
        lateinit var metaModel: MetaModel

        /**
         * Builds a one-level Expand from a property of E, using the meta model's entry for
         * E::class.java; E must be reified to get that class at the call site.
         */
        inline fun <reified E : HasBK<*>> expand(field1: KProperty1<E, *>): Expand {
            return with(Expands) { metaModel.typeOf(E::class.java).expand(field1) }
        }
        /**
         * The type parameters chain the path: field1 yields key type T1, and field2 must belong to
         * an entity whose key is T1, so each step follows a reference.
         */
        inline fun <reified E : HasBK<*>, T1 : BK<*>> expand(field1: KProperty1<E, T1>, field2: KProperty1<out HasBK<out T1>, *>): Expand {
            return with(Expands) { metaModel.typeOf(E::class.java).expand(field1, field2) }
        }
        /**
         * Same chaining over three levels: T1 links field1 to field2, and T2 links field2 to
         * field3.
         */
        inline fun <reified E : HasBK<*>, T1 : BK<*>, T2: BK<*>> expand(field1: KProperty1<E, T1>, field2: KProperty1<out HasBK<out T1>, T2>, field3: KProperty1<out HasBK<out T2>, *>): Expand {
            return with(Expands) { metaModel.typeOf(E::class.java).expand(field1, field2, field3) }
        }
    }
}
