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
