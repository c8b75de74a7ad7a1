/*
 * Declares the same CRUD operations as CrudRepository, but each one takes the entity's MetaType
 * explicitly and a non-null Expand with no default.
 */
package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType

interface RepoSpecific {

    fun <E: HasBK<K>, K: BK<*>> create(type: MetaType<E>, entity: E, expand: Expand): ReadResult<E, K>

    fun <E: HasBK<K>, K: BK<*>> read(type: MetaType<E>, key: K, expand: Expand): ReadResult<E, K>?


    fun <E: HasBK<K>, K: BK<*>, S: Search<E>> search(
        type: MetaType<E>,
        search: S,
        expand: Expand
    ): ReadResultList<E, K>

    fun <E: HasBK<K>, K: BK<*>> update(
        type: MetaType<E>,
        key: K,
        patches: FieldPatches<E>,
        expand: Expand
    ): ReadResult<E, K>?

    fun <E: HasBK<K>, K: BK<*>> delete(type: MetaType<E>, key: K): Int


}

/**
 * As const vals, these strings are inlined into compiled callers, so a changed value reaches those
 * callers only after they are recompiled.
 */
const val CRUD_REPO_DEFAULT = "default"
const val CRUD_REPO_DEFAULT_ID_COLUMN = "id"
