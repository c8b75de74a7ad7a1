/*
 * Declares updating one entity by key through FieldPatches with optional expansion; the returned
 * ReadResult is nullable, and the interface extends CrudCustomization<E>.
 */
package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult

interface CrudServiceUpdate<E : HasBK<K>, K : BK<*>> : CrudCustomization<E> {
    fun update(key: K, patches: FieldPatches<E>, expand: Expand? = null): ReadResult<E, K>?
}
