/*
 * Contract for turning keys, searches and classes into CrudUri values, and a search into query
 * parameters.
 */
package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.data.Search

interface ToUriUtil {
  fun path(key: BK<*>): CrudUri
  fun path(search: Search<*>): CrudUri
  fun typePath(type: Class<*>): CrudUri
  fun typePath(key: BK<*>): CrudUri
  fun typePath(search: Search<*>): CrudUri
  fun queryMap(search: Search<*>): Map<String, String>
}
