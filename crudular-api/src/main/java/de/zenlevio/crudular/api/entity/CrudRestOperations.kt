package de.zenlevio.crudular.api.entity

/**
 * Switches the REST operations on or off, each one set to [ON] or [OFF]
 */
annotation class CrudRestOperations(
	val create: String = CrudRestOperations.OFF,
	val read: String = CrudRestOperations.OFF,
	val search: String = CrudRestOperations.OFF,
	val update: String = CrudRestOperations.OFF,
	val delete: String = CrudRestOperations.OFF
) {
	/**
	 * The values are plain strings, because annotation parameters must be constants; compare
	 * against these exact values.
	 */
	companion object {
		const val ON = "_ON"
		const val OFF = "_OFF"
	}
}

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
