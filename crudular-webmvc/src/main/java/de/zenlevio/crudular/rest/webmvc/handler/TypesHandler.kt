/*
 * Answers each request with one HAL document of links, one per entity type, to that type's
 * collection path. The links are built once, when the handler is constructed, from the prefix,
 * repo and restPath of each type, and every call to handle returns that same document.
 */
package de.zenlevio.crudular.rest.webmvc.handler

import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.rest.hal.HalLink
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.webmvc.hal.JacksonHalDocument
import org.springframework.web.servlet.function.EntityResponse
import org.springframework.web.servlet.function.HandlerFunction
import org.springframework.web.servlet.function.ServerRequest
import org.springframework.web.servlet.function.ServerResponse

class TypesHandler(
    val properties: CrudRestProperties,
    val types: List<MetaEntity<*>>
) : HandlerFunction<ServerResponse> {

    // One link per entity type, pointing to its collection resource
    val halDocument = JacksonHalDocument<Unit>(
        links = types.map { HalLink(it.restPath, "${properties.urlPrefix}/${it.repo}/${it.restPath}") }
    )

    override fun handle(request: ServerRequest): ServerResponse {
        // The document is never rebuilt here, so a change to types after construction does not
        // show in responses.
        return EntityResponse.fromObject(halDocument).build()
    }

    override fun toString(): String {
        // Shows only how many types there are, for example TypesHandler(3) for three entity types.
        return "TypesHandler(${types.size})"
    }

}
