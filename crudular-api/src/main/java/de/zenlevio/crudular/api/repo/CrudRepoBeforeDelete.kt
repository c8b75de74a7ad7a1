/*
 * A listener contract that receives only the MetaType and the key of the deleted record, never the
 * entity itself.
 */
package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaType

/** handler that is called before delete */
interface CrudRepoBeforeDelete<E : HasBK<K>, K : BK<*>> : CrudCustomization<E> {
    fun handleBeforeDelete(type: MetaType<E>, deleted: K)
}
