/*
 * Defines a runtime class annotation that subclasses inherit, holding type, view and column
 * strings.
 */
package de.zenlevio.crudular.api.entity

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Each member defaults to an empty string when left out.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@Inherited
annotation class CrudDescriptor(
	val type: String = "",
	val view: String = "",
	val column: String = "" // for discriminated single table inheritance
	)
