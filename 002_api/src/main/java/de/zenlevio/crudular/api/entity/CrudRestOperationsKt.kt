@file:JvmName("CrudRestOperationsKt")

package de.zenlevio.crudular.api.entity

/**
 * True only when all five operations equal OFF; any other string, ON included, counts as on.
 */
fun CrudRestOperations.allOff() = create == CrudRestOperations.OFF && read == CrudRestOperations.OFF && search == CrudRestOperations.OFF && update == CrudRestOperations.OFF && delete == CrudRestOperations.OFF

/**
 * Any value other than OFF enables an operation.
 */
fun CrudRestOperations.anyOn() = !allOff()

/**
 * True when an item endpoint is served: read, update or delete is not OFF.
 */
fun CrudRestOperations.anyItemOn() = read != CrudRestOperations.OFF || update != CrudRestOperations.OFF || delete != CrudRestOperations.OFF
