/*
 * Declares generic create, read, search, update and delete operations keyed by K, each with an
 * optional Expand that defaults to null. Two deprecated members delegate to read and update, and
 * util opens a RepoUtil scope over a repository.
 */
package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatch
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search

interface CrudRepository {

    fun <E: HasBK<K>, K: BK<*>> create(entity: E, expand: Expand? = null): ReadResult<E, K>

    fun <E: HasBK<K>, K: BK<*>> read(key: K, expand: Expand? = null): ReadResult<E, K>?


    fun <E: HasBK<K>, K: BK<*>, S: Search<E>> search(
        search: S,
        expand: Expand? = null
    ): ReadResultList<E, K>

    fun <E: HasBK<K>, K: BK<*>> update(
        key: K,
        patches: FieldPatches<E>,
        expand: Expand? = null
    ): ReadResult<E, K>?

    fun <K: BK<*>> delete(key: K): Int

    /**
     * Returns only the entity and drops the rest of the ReadResult; it is null when read finds
     * nothing.
     */
    @Deprecated("Use CrudRepository.util { key.lookup() }")
    fun <E: HasBK<K>, K: BK<E>> K.lookup(): E? {
        return read<E, K>(this)?.entity
    }


    @Deprecated("Use update(BK, FieldPatches, Expand?) or CrudRepository.util { key.update(...) }")
    fun <E:HasBK<K>, K:BK<E>> update(
        key: K,
        patch: Array<FieldPatch<E, *>>,
        expand: Expand? = null
    ): ReadResult<E, K>? =
        update(key, FieldPatches(*patch), expand)

}

/**
 * Each call builds a fresh RepoUtil around this repository, runs block with it as receiver and
 * returns block's value, so the RepoUtil extensions can only be used inside that block.
 */
fun <T> CrudRepository.util(block: RepoUtil.() -> T) = RepoUtil(this).block()
