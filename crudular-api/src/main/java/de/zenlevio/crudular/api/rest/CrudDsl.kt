package de.zenlevio.crudular.api.rest

/**
 * [DslMarker] for the builders of the exposure DSL: inside a nested block, members of an
 * outer marked builder cannot be reached through an implicit receiver.
 */
@DslMarker
public annotation class CrudDsl
