/*
 * Search response body with a result count; isList is always true.
 */
package de.zenlevio.crudular.api.rest

data class SearchResponse(val count: Int) {
  val isList = true
}
