/*
 * Pairs a discriminator field name with its value, and Kotlin's default retention keeps it at
 * runtime.
 */
package de.zenlevio.crudular.api.entity

annotation class SingleTableDiscriminator(
	val field: String,
	val value: String
	)
