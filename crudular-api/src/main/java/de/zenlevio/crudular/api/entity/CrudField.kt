/*
 * Marks fields and property getters at runtime with a repository column, REST name, REST
 * operations, database-managed flag and description.
 */
package de.zenlevio.crudular.api.entity

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Every operation defaults to ON here, while CrudRestOperations' own defaults are all OFF.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER)
@Inherited
annotation class CrudField(
	val repoColumn: String = "",
	val restField: String = "",
	val restOperations: CrudRestOperations = CrudRestOperations(
		create = CrudRestOperations.ON,
		read = CrudRestOperations.ON,
		search = CrudRestOperations.ON,
		update = CrudRestOperations.ON,
		delete = CrudRestOperations.ON),
	val dbManaged: Boolean = false,
	val description: String = ""
	)
