/*
 * Declares searching one entity type with a Search subtype S, returning a ReadResultList with
 * optional expansion; it also extends CrudCustomization<E>.
 */
package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search

interface CrudServiceSearch<E : HasBK<K>, K : BK<*>, S : Search<E>> : CrudCustomization<E> {
    fun search(search: S, expand: Expand? = null): ReadResultList<E, K>
}
