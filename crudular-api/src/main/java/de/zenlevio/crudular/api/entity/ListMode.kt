/*
 * Names four list handling modes: read-only, set-null and two relation variants.
 */
package de.zenlevio.crudular.api.entity

enum class ListMode { READ_ONLY, SET_NULL, RELATION, RELATION_DESTRUCTIVE }
