/*
 * Declares reading one entity by key with optional expansion, returning a nullable ReadResult;
 * extends CrudCustomization<E>.
 */
package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.ReadResult

interface CrudServiceRead<E : HasBK<K>, K : BK<*>> : CrudCustomization<E> {
    fun read(key: K, expand: Expand? = null): ReadResult<E, K>?
}
