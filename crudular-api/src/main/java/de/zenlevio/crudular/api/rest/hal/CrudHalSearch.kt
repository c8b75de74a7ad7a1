/*
 * Search hooks, each returning a document: extendSearch gets the whole result document with the
 * search and result list, and extendSearchItem gets one item's document with that item's read
 * result.
 */
package de.zenlevio.crudular.api.rest.hal

import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType

interface CrudHalSearch<E : HasBK<*>> : CrudCustomization<E> {
  fun extendSearch(halDocument: HalDocument<*>, metaType: MetaType<E>, search: Search<out E>, result: ReadResultList<E, *>): HalDocument<*>
  fun extendSearchItem(halDocument: HalDocument<*>, metaType: MetaType<E>, item: ReadResult<E, *>): HalDocument<*>
}
