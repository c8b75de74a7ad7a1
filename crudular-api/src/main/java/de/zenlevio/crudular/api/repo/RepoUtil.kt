/*
 * Wraps a CrudRepository in member extension functions, so entities, keys and searches can be
 * created, read, updated, deleted and paged with receiver syntax inside CrudRepository.util.
 * Variants without an Expand pass null and unwrap the ReadResult to the bare entity, while
 * variants with an Expand return the full result. Entity receivers call key() to reach the
 * key-based repository methods.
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
import de.zenlevio.utils.ChainIterable

/**
 * Use it like:
 *
 * ```
 * CrudRepository.util {
 *   entity.create()          // Create entity, use returned entity
 *   entity.create(expand).entity
 *
 *   entity.update(fieldPatch)
 *   entity.update(fieldPatches, expand)
 *
 *   key.update(fieldPatch)
 *   key.update(fieldPatches, expand)
 *
 *   key.delete()
 *   entity.delete()
 *
 *   key.lookup()
 *   key.lookup(expand)
 *
 *   key.require()
 *   key.require(expand)
 *
 *   search.fetch()
 *   search.fetch(expand)
 * }
 * ```
 */
class RepoUtil(private val repo: CrudRepository) {

    /**
     * Uses the repository's default expand of null and returns only the entity from the
     * ReadResult.
     */
    fun <E: HasBK<K>, K: BK<*>> E.create(): E = repo.create<E, K>(this).entity
    fun <E: HasBK<K>, K: BK<*>> E.create(expand: Expand?): ReadResult<E, K> = repo.create(this, expand)

    fun <E: HasBK<K>, K: BK<E>> K.lookup(): E? = repo.read<E, K>(this)?.entity
    fun <E: HasBK<K>, K: BK<E>> K.lookup(expand: Expand?): ReadResult<E, K>? = repo.read(this, expand)

    /**
     * Unlike lookup, a missing entity becomes a CrudRepoException whose message includes the key's
     * toString.
     */
    fun <E: HasBK<K>, K: BK<E>> K.require(): E = (repo.read<E, K>(this)?.entity) ?: throw CrudRepoException("Required entity for key $this is not found")
    fun <E: HasBK<K>, K: BK<E>> K.require(expand: Expand?): ReadResult<E, K> = (repo.read(this, expand)) ?: throw CrudRepoException("Required entity for key $this is not found")

    /**
     * The search runs as soon as fetch is called; the sequence defers only the mapping to
     * entities.
     */
    fun <E: HasBK<K>, K: BK<*>> Search<E>.fetch(): Sequence<E> = repo.search<E, K, Search<E>>(this).asSequence().map { it.entity }
    fun <E: HasBK<K>, K: BK<*>> Search<E>.fetch(expand: Expand?): ReadResultList<E, K> = repo.search(this, expand)

    fun <E: HasBK<K>, K: BK<*>> K.update(patches: FieldPatches<E>): E? = repo.update(this, patches)?.entity
    /**
     * Vararg patches are spread into one FieldPatches; the overloads that also take an Expand
     * accept an Array instead.
     */
    fun <E: HasBK<K>, K: BK<*>> K.update(vararg patches: FieldPatch<E, *>): E? = repo.update(this, FieldPatches(*patches))?.entity
    fun <E: HasBK<K>, K: BK<*>> E.update(patches: FieldPatches<E>): E? =  repo.update(key(), patches)?.entity
    fun <E: HasBK<K>, K: BK<*>> E.update(vararg patches: FieldPatch<E, *>): E? =  repo.update(key(), FieldPatches(*patches))?.entity
    fun <E: HasBK<K>, K: BK<*>> K.update(patches: FieldPatches<E>, expand: Expand?): ReadResult<E, K>? = repo.update(this, patches, expand)
    fun <E: HasBK<K>, K: BK<*>> K.update(patches: Array<FieldPatch<E, *>>, expand: Expand?): ReadResult<E, K>? = repo.update(this, FieldPatches(*patches), expand)
    fun <E: HasBK<K>, K: BK<*>> E.update(patches: FieldPatches<E>, expand: Expand?): ReadResult<E, K>? = repo.update(key(), patches, expand)
    fun <E: HasBK<K>, K: BK<*>> E.update(patches: Array<FieldPatch<E, *>>, expand: Expand?): ReadResult<E, K>? = repo.update(key(), FieldPatches(*patches), expand)

    fun <K: BK<*>> K.delete(): Int = repo.delete(this)
    /**
     * Deletes by the entity's key() and returns the repository's Int result unchanged.
     */
    fun <E: HasBK<*>> E.delete(): Int =  repo.delete(key())

    /**
     * The first search runs immediately because it is evaluated as an argument. Later pages come
     * from next, which returns null once a page has no nextPagePivot, and flatMap joins all the
     * pages into one sequence of results.
     */
    fun <
        S: Search<E>,   // allows client to define it's own Search-object which includes the pivot key
        E: HasBK<K>,
        K: BK<*>,
        > S.forEachPage(
        expand: Expand? = null,
        nextPage: S.(nextPivot: K) -> S
    ): Sequence<ReadResult<E, K>> {

        // each page is followed by the page built from its pivot, until no pivot is left
        return ChainIterable(repo.search(this, expand), next = { last ->
            last.nextPagePivot?.let {
                // nextPage runs with the original search as receiver, not the previous page's
                // search, so it must build each new search from that original plus the pivot; for
                // example, pivot 42 gives nextPage(42) on the first search.
                repo.search(nextPage(it), expand)
            }
        })
            .asSequence()
            .flatMap { it }
    }

}
