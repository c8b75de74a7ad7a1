/*
 * Serves a fixed HAL index that lists each repository name as a link under the configured URL
 * prefix; the document is built once at construction and returned unchanged for every request.
 */
package de.zenlevio.crudular.rest.webmvc.handler

import de.zenlevio.crudular.api.rest.hal.HalLink
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.webmvc.hal.JacksonHalDocument
import org.springframework.web.servlet.function.EntityResponse
import org.springframework.web.servlet.function.HandlerFunction
import org.springframework.web.servlet.function.ServerRequest
import org.springframework.web.servlet.function.ServerResponse

internal class RepositoriesHandler(
    val properties: CrudRestProperties,
    val repos: Collection<String>,
) : HandlerFunction<ServerResponse> {
    val halDocument = JacksonHalDocument<Any>(
        links = repos.map {
            // With prefix /api and repository users, this yields rel users and href /api/users.
            HalLink(
                rel = it,
                href = "${properties.urlPrefix}/$it"
            )
        }
    )

    override fun handle(request: ServerRequest): ServerResponse {
        return EntityResponse.fromObject(halDocument).build()
    }

    override fun toString() = "RepositoriesHandler(${repos.size})"

}
