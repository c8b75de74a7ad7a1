/*
 * A listener contract: implementers receive the entity's MetaType and the ReadResult of a created
 * entity, whose key type K must extend BK.
 */
package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.meta.MetaType

/** handler that is called after create */
interface CrudRepoAfterCreate<E: HasBK<K>, K: BK<*>>: CrudCustomization<E> {
    fun handleAfterCreate(type: MetaType<E>, created: ReadResult<E, K>)
}
