/*
 * Lets a type report an integer HTTP status code.
 */
package de.zenlevio.crudular.api.rest

interface HasHttpStatus {
  val httpStatus: Int
}
