/*
 * Declares a CRUD service whose methods choose the entity and key types per call rather than per
 * instance, each taking an optional expansion. The update that takes an array only wraps its
 * patches and delegates to the abstract FieldPatches overload.
 */
package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatch
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search

interface CrudService {
    fun <E : HasBK<K>, K : BK<*>> create(entity: E, expand: Expand? = null): ReadResult<E, K>

    fun <E : HasBK<K>, K : BK<*>> read(key: K, expand: Expand? = null): ReadResult<E, K>?

    fun <E : HasBK<K>, K : BK<*>, S : Search<E>> search(search: S, expand: Expand? = null): ReadResultList<E, K>

    fun <E : HasBK<K>, K : BK<*>> update(key: K, patches: FieldPatches<E>, expand: Expand? = null): ReadResult<E, K>?

    fun <K : BK<*>> delete(key: K): Int

    /**
     * Its key bound BK<E> is narrower than the BK<*> of the overload it calls.
     */
    fun <E : HasBK<K>, K : BK<E>> update(
        key: K,
        patch: Array<FieldPatch<E, *>>,
        expand: Expand? = null
    ): ReadResult<E, K>? {
        return update(key, FieldPatches(*patch), expand)
    }
}
