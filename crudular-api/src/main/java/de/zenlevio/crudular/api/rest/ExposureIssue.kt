package de.zenlevio.crudular.api.rest

/** A contradiction found while building an entity exposure. */
data class ExposureIssue(val message: String, val entity: Class<*>? = null)
