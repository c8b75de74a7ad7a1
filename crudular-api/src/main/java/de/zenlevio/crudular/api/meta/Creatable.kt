package de.zenlevio.crudular.api.meta

import de.zenlevio.utils.mapNotNullKeys

import kotlin.reflect.KFunction
import kotlin.reflect.KParameter

/**
 * create an instance of `T` with the given ctor parameters provided as a key-value map or by position
 */
interface Creatable<T> {
	val constructor: KFunction<T>

	val constructorParameters: Map<String, KParameter>

	/**
	 * @param args constructor args provided by positions
	 */
	fun create(args: List<*>): T = constructor.call(*args.toTypedArray())

	/**
	 * @param args constructor args provided by name
	 */
	fun create(args: Map<String, Any?>): T {
		// Keys with no matching constructor parameter are dropped silently, so misspelled names
		// are ignored instead of raising an error.
		val paramMap = args.mapNotNullKeys { constructorParameters[it.key] }
		// Omitted parameters fall back to their defaults; a missing required one makes callBy
		// throw.
		return constructor.callBy(paramMap)
	}
}
