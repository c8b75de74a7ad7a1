/*
 * Builds the "repo/restPath" prefix that identifies an entity type in URIs.
 */
package de.zenlevio.crudular.rest

import de.zenlevio.crudular.api.meta.MetaEntity

object CrudUriUtils {
    fun uriPrefix(storage: String, name: String): String = "$storage/$name"

    fun MetaEntity<*>.uriPrefix(): String = uriPrefix(repo, restPath)
}
