/*
 * Routes each CRUD call to the repository bound to the meta type of the given entity, key or
 * search. Without a caller expand, the type's default expand from Expands is used; create, update
 * and delete also run the binding's hooks around the repository call.
 */
package de.zenlevio.crudular.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.repo.CrudRepository
import de.zenlevio.crudular.data.Expands
import kotlin.reflect.KProperty1

@Suppress("NOTHING_TO_INLINE")
class CrudRepositoryDelegator(
    val crudMetaModel: MetaModel
) : CrudRepository {

    override fun <E : HasBK<K>, K : BK<*>> create(entity: E, expand: Expand?): ReadResult<E, K> {
        // If no binding was configured for this type, it is NoopBinding and reading its repository
        // throws a CrudularException.
        val type = crudMetaModel.typeOf<E>(entity)
        val binding = type.repoBinding
        val repository = binding.repository
        val result = repository.create(
            type, entity,
            expand?.root() ?: with(Expands) { type.expand() }
        )
        // Runs only after the repository create returns, and receives its result.
        binding.handleAfterCreate(type, result)
        return result
    }

    override fun <E : HasBK<K>, K : BK<*>> read(key: K, expand: Expand?): ReadResult<E, K>? {
        val type = crudMetaModel.typeOf<E>(key)
        val repository = type.repoBinding.repository
        return repository.read(
            type, key,
            expand?.root() ?: with(Expands) { type.expand() }
        )
    }

    override fun <E : HasBK<K>, K : BK<*>, S : Search<E>> search(search: S, expand: Expand?): ReadResultList<E, K> {
        val type = crudMetaModel.typeOf<E>(search)
        val repository = type.repoBinding.repository
        return repository.search(
            type, search,
            expand?.root() ?: with(Expands) { type.expand() }
        )
    }

    override fun <E : HasBK<K>, K : BK<*>> update(key: K, patches: FieldPatches<E>, expand: Expand?): ReadResult<E, K>? {
        val type = crudMetaModel.typeOf<E>(key)
        val binding = type.repoBinding
        val repository = binding.repository
        // A null result skips the after-update hook and reaches return null; otherwise the inner
        // return exits update.
        repository.update(
            type, key, patches,
            expand?.root() ?: with(Expands) { type.expand() }
        )?.also { result ->
            binding.handleAfterUpdate(type, result, patches)
            return result
        }
        return null
    }

    override fun <K : BK<*>> delete(key: K): Int {
        val type = crudMetaModel.typeOf<HasBK<K>>(key)
        val binding = type.repoBinding
        // Runs before the delete, so an exception thrown here stops it.
        binding.handleBeforeDelete(type, key)
        return binding.repository.delete(type, key)
    }

    /**
     * A null key yields null without a read. Each property becomes an expand on the key's type,
     * joined with +; reduce needs at least one property.
     */
    inline fun <reified E : HasBK<K>, K : BK<*>> K?.load(vararg properties: KProperty1<E, BK<*>?>): ReadResult<E, K>? =
        if (this == null) null else {
            with(crudMetaModel.typeOf<E>(this)) {
                properties
                    .map { with(Expands) { expand(it) } }
                    .reduce { l, r -> l + r }
                    .let { read(this@load, it) }
            }
        }
}
