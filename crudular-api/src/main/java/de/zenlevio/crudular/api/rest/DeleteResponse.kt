/*
 * Response body carrying the number of entries a delete affected.
 */
package de.zenlevio.crudular.api.rest

data class DeleteResponse(val effected: Int)
