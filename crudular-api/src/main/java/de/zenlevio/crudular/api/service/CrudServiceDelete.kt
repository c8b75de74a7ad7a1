/*
 * Declares deleting an entity by key, returning an Int; extends CrudCustomization<E>.
 */
package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK

interface CrudServiceDelete<E : HasBK<K>, K : BK<*>> : CrudCustomization<E> {
    fun delete(key: K): Int
}
