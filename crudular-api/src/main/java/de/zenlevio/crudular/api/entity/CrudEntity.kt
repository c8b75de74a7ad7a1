package de.zenlevio.crudular.api.entity

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.repo.CRUD_REPO_DEFAULT
import de.zenlevio.crudular.api.repo.CRUD_REPO_DEFAULT_ID_COLUMN

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

/** Marks a class as a CRUD entity with its repository and REST settings */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@Inherited
annotation class CrudEntity(
	val repo: String = CRUD_REPO_DEFAULT,
	val repoTable: String = "",
	val viewOf: KClass<out HasBK<*>> = HasBK::class,
	val repoIdField: String = CRUD_REPO_DEFAULT_ID_COLUMN,
	val repoVersionField: String = "",
	val restPath: String = "",
	val restOperations: CrudRestOperations = CrudRestOperations(
		create = CrudRestOperations.ON,
		read = CrudRestOperations.ON,
		search = CrudRestOperations.ON,
		update = CrudRestOperations.ON,
		delete = CrudRestOperations.ON),
	val description: String = ""
	)
