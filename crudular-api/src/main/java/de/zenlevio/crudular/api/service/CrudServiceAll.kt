/*
 * Combines the five per-operation service interfaces into one type, bound to a single entity, key
 * and search type.
 */
package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search

interface CrudServiceAll<E : HasBK<K>, K : BK<*>, S : Search<E>> :
    CrudServiceCreate<E, K>, CrudServiceRead<E, K>, CrudServiceSearch<E, K, S>, CrudServiceUpdate<E, K>,
    CrudServiceDelete<E, K>
