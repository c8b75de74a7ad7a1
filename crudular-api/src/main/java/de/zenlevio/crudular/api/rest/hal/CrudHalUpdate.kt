/*
 * Update hook that gets the HAL document, meta type and read result of an updated entity and
 * returns a document.
 */
package de.zenlevio.crudular.api.rest.hal

import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.meta.MetaType

interface CrudHalUpdate<E : HasBK<*>> : CrudCustomization<E> {
  fun extendUpdate(halDocument: HalDocument<*>, metaType: MetaType<E>, result: ReadResult<E, *>): HalDocument<*>
}
