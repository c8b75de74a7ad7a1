package de.zenlevio.crudular.api.entity

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marks a list of descriptors as the back-reference of the referencing entity's [via] field;
 * [listMode] says how a written list changes the referencing entities.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER)
@Inherited
annotation class CrudBackRef(
	val via: String,
	val listMode: ListMode = ListMode.READ_ONLY
	)
