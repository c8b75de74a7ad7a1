/*
 * Pairs a RepoSpecific with three optional listeners and offers generic handle methods that
 * forward to a listener only when one is set.
 */
package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.meta.MetaType

interface RepoBinding {

    val repository: RepoSpecific

    val afterCreateListener: CrudRepoAfterCreate<*, *>?
    fun <E: HasBK<K>, K: BK<*>> handleAfterCreate(type: MetaType<E>, created: ReadResult<E, K>) {
        // Generic type arguments are erased at runtime, so this as? cast yields null only when the
        // listener is null; the listener's E and K are not checked against the call's E and K.
        @Suppress("UNCHECKED_CAST")
        (afterCreateListener as? CrudRepoAfterCreate<E, K>)?.handleAfterCreate(type, created)
    }

    val afterUpdateListener: CrudRepoAfterUpdate<*, *>?
    fun <E: HasBK<K>, K: BK<*>> handleAfterUpdate(type: MetaType<E>, updated: ReadResult<E, K>, patches: FieldPatches<E>) {
        @Suppress("UNCHECKED_CAST")
        (afterUpdateListener as? CrudRepoAfterUpdate<E, K>)?.handleAfterUpdate(type, updated, patches)
    }

    val beforeDeleteListener: CrudRepoBeforeDelete<*, *>?
    fun <E: HasBK<K>, K: BK<*>> handleBeforeDelete(type: MetaType<E>, deleted: K) {
        @Suppress("UNCHECKED_CAST")
        (beforeDeleteListener as? CrudRepoBeforeDelete<E, K>)?.handleBeforeDelete(type, deleted)
    }

}
