/*
 * Delete hook that gets the HAL document, meta type and key of the deleted entity and returns a
 * document.
 */
package de.zenlevio.crudular.api.rest.hal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaType

interface CrudHalDelete<E : HasBK<*>> : CrudCustomization<E> {
  fun extendDelete(halDocument: HalDocument<*>, metaType: MetaType<E>, key: BK<out E>): HalDocument<*>
}
