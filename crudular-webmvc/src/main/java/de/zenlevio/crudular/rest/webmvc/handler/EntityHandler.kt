/*
 * Handles CRUD requests for the entity type given on each call. Each verb parses path variables,
 * query parameters and body through RestEntityParser, calls CrudService, and turns the result into
 * a HAL JSON response through HalBuilder. Validation runs only when a Validator is present.
 * Constraint violations produce a 400 problem-details body and a missing entity produces a 404,
 * each carrying the current request id in its instance URI.
 */
package de.zenlevio.crudular.rest.webmvc.handler

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.service.CrudService
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.ProblemDetails
import de.zenlevio.crudular.rest.webmvc.CrudRestController
import de.zenlevio.crudular.rest.webmvc.CrudRestRouter.Companion.APPLICATION_HAL_JSON
import de.zenlevio.crudular.rest.webmvc.CrudRestRouter.Companion.APPLICATION_PROBLEM
import de.zenlevio.crudular.rest.webmvc.hal.HalBuilder
import de.zenlevio.logging.requestid.RequestIdService
import de.zenlevio.utils.mapNotNullValues
import jakarta.validation.ConstraintViolation
import jakarta.validation.Validator
import java.net.URI
import org.springframework.http.HttpStatus.BAD_REQUEST
import org.springframework.http.HttpStatus.CREATED
import org.springframework.http.HttpStatus.NOT_FOUND
import org.springframework.http.HttpStatus.OK
import org.springframework.web.servlet.function.ServerRequest
import org.springframework.web.servlet.function.ServerResponse
import tools.jackson.databind.node.ObjectNode

/** [CrudRestController] that dispatches each CRUD verb to [CrudService] and emits a HAL response. */
class EntityHandler(
    val properties: CrudRestProperties,
    val parser: RestEntityParser,
    val validator: Validator?,
    val service: CrudService,
    val halBuilder: HalBuilder,
) : CrudRestController {

    /**
     * Validates the whole parsed entity before the service is called, so nothing is created when
     * any constraint fails.
     */
    override fun <E : HasBK<*>> create(metaType: MetaType<E>, request: ServerRequest): ServerResponse {
        val params = request.params()
        val entity = parser.entity(metaType, request.body(ObjectNode::class.java))
        val expand = parser.expand(metaType, params)
        val violations = validator?.validate(entity)
        // With no validator, violations is null, which isNullOrEmpty treats as none, so creation
        // goes ahead.
        if (!violations.isNullOrEmpty()) return validationErrorResponse(metaType, violations)
        // The service works on erased key types, so the entity is cast to its signature and the
        // result back to the caller's entity type. Neither generic argument is checked at runtime.
        @Suppress("UNCHECKED_CAST")
        val result = service.create(entity as HasBK<BK<*>>, expand) as ReadResult<E, *>
        val hal = halBuilder.forCreate(metaType, result)
        return ServerResponse.status(CREATED).contentType(APPLICATION_HAL_JSON).body(hal)
    }

    override fun <E : HasBK<*>> read(metaType: MetaType<E>, request: ServerRequest): ServerResponse {
        val params = request.params()
        val key = parser.key(metaType, request.pathVariables())
        val expand = parser.expand(metaType, params)
        @Suppress("UNCHECKED_CAST")
        val result = service.read(key, expand) as ReadResult<E, *>? ?: return notFoundResponse(metaType, key)
        val hal = halBuilder.forRead(metaType, result)
        return ServerResponse.status(OK).contentType(APPLICATION_HAL_JSON).body(hal)
    }

    override fun <E : HasBK<*>> search(metaType: MetaType<E>, request: ServerRequest): ServerResponse {
        val params = request.params()
        // Search criteria get only the first value of each query parameter, while expand still
        // receives the full multi-valued parameters.
        val search = parser.search(metaType, params.mapNotNullValues { it.value.firstOrNull() })
        val expand = parser.expand(metaType, params)
        @Suppress("UNCHECKED_CAST")
        val result = service.search(search as Search<HasBK<BK<*>>>, expand) as ReadResultList<E, *>
        val hal = halBuilder.forSearch(metaType, search, result)
        return ServerResponse.status(OK).contentType(APPLICATION_HAL_JSON).body(hal)
    }

    override fun <E : HasBK<*>> update(metaType: MetaType<E>, request: ServerRequest): ServerResponse {
        val params = request.params()
        val key = parser.key(metaType, request.pathVariables())
        val patches = parser.patches(metaType, request.body(ObjectNode::class.java))
        val expand = parser.expand(metaType, params)
        // An update without patches answers exactly like read, including its 404 for a missing
        // key. The key and expand are parsed again there.
        if (patches.isEmpty()) return read(metaType, request)
        // Each patch value is checked only against the constraints of its named property on the
        // entity class, so class-level constraints on the whole entity are not evaluated. With no
        // validator, orEmpty turns null into no violations.
        val violations = patches.flatMap { patch ->
            validator?.validateValue(metaType.entity.type, patch.property.name, patch.value).orEmpty()
        }
        if (violations.isNotEmpty()) return validationErrorResponse(metaType, violations)
        @Suppress("UNCHECKED_CAST")
        val result = service.update(key, patches as FieldPatches<HasBK<BK<E>>>, expand) as ReadResult<E, *>? ?: return notFoundResponse(metaType, key)
        val hal = halBuilder.forUpdate(metaType, result)
        return ServerResponse.status(OK).contentType(APPLICATION_HAL_JSON).body(hal)
    }

    /**
     * There is no not-found branch here: whatever delete returns is handed to HalBuilder and
     * answered with 200.
     */
    override fun <E : HasBK<*>> delete(metaType: MetaType<E>, request: ServerRequest): ServerResponse {
        val key = parser.key(metaType, request.pathVariables())
        val result = service.delete(key)
        val hal = halBuilder.forDelete(metaType, key, result)
        return ServerResponse.status(OK).contentType(APPLICATION_HAL_JSON).body(hal)
    }

    private fun validationErrorResponse(
        metaType: MetaType<*>,
        violations: Collection<ConstraintViolation<*>>
    ): ServerResponse {
        // The type URI joins the configured prefix and the entity's REST path; for example, prefix
        // /api and path orders give /api/orders/validation. The detail reports the total violation
        // count, and the violations themselves go into the body.
        val problemDetails = ProblemDetails(
            type = URI.create(properties.urlPrefix + "/" + metaType.entity.restPath + "/validation"),
            title = "Validation error",
            detail = "Input validation failed with ${violations.size} violations",
            instance = URI.create("urn:requestId:" + RequestIdService.currentId()),
            status = BAD_REQUEST.value(),
            violations = violations
        )
        return ServerResponse.status(BAD_REQUEST).contentType(APPLICATION_PROBLEM).body(problemDetails)
    }

    private fun notFoundResponse(metaType: MetaType<*>, key: BK<*>): ServerResponse {
        // The detail embeds the key's string form, so its wording depends on the BK type's
        // toString.
        val problemDetails = ProblemDetails(
            type = URI.create(properties.urlPrefix + "/" + metaType.entity.restPath + "/not-found"),
            title = "Not found",
            detail = "No entity found for ${key}",
            instance = URI.create("urn:requestId:" + RequestIdService.currentId()),
            status = NOT_FOUND.value()
        )
        return ServerResponse.status(NOT_FOUND).contentType(APPLICATION_PROBLEM).body(problemDetails)
    }

}
