/*
 * A listener contract that receives the MetaType, the ReadResult after the update and the
 * FieldPatches passed with it, so implementers can see which fields were patched.
 */
package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.meta.MetaType

/** handler that is called after update */
interface CrudRepoAfterUpdate<E: HasBK<K>, K: BK<*>>: CrudCustomization<E> {
    fun handleAfterUpdate(type: MetaType<E>, updated: ReadResult<E, K>, patches: FieldPatches<E>)
}
