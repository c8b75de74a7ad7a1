/*
 * Lists the conditions a search field can apply; text matches also have ignore-case variants.
 */
package de.zenlevio.crudular.api.entity

enum class CrudSearchType {
	EQUALS, EQUALS_IGNORE_CASE,
	STARTS_WITH, STARTS_WITH_IGNORE_CASE,
	ENDS_WITH, ENDS_WITH_IGNORE_CASE,
	CONTAINS, CONTAINS_IGNORE_CASE,
	GREATER, GREATER_EQ,
	LESS, LESS_EQ,
	IN,
	IS_NULL
}
