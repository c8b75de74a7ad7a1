/*
 * Builds a servlet functional router that exposes CRUD endpoints for the entity types in the meta
 * model, nested first under the configured URL prefix and then per repository. Types with every
 * REST operation off are dropped, and repositories left without types get no nest at all. Each
 * entity route delegates to the controller through the exception handler's wrapper, so thrown
 * errors become responses. The whole route tree is built once while the object is constructed, and
 * route() only forwards to it.
 */
package de.zenlevio.crudular.rest.webmvc

import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.anyOn
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudRestException
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.webmvc.handler.RepositoriesHandler
import de.zenlevio.crudular.rest.webmvc.handler.TypesHandler
import de.zenlevio.logging.Log
import de.zenlevio.logging.logFactory
import org.springframework.hateoas.MediaTypes
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.web.servlet.function.HandlerFunction
import org.springframework.web.servlet.function.RequestPredicate
import org.springframework.web.servlet.function.RequestPredicates
import org.springframework.web.servlet.function.RouterFunction
import org.springframework.web.servlet.function.RouterFunctionDsl
import org.springframework.web.servlet.function.RouterFunctions
import org.springframework.web.servlet.function.ServerRequest
import org.springframework.web.servlet.function.ServerResponse
import org.springframework.web.servlet.function.router
import java.util.Locale
import java.util.Optional
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class CrudRestRouter(
        val properties: CrudRestProperties,
        val metaModel: MetaModel,
        val controller: CrudRestController,
        val exceptionHandler: CrudExceptionHandler
) : RouterFunction<ServerResponse> {

    companion object {
        val APPLICATION_JSON: MediaType = MediaType.APPLICATION_JSON
        val APPLICATION_YAML: MediaType = MediaType("application", "yaml")
        val APPLICATION_HAL_JSON: MediaType = MediaTypes.HAL_JSON
        val APPLICATION_PROBLEM: MediaType = MediaType.APPLICATION_PROBLEM_JSON
        val APPLICATION = "application"
        val PLUS_JSON = "+json"
        val PLUS_YAML = "+yaml"

        // Accepts JSON or YAML bodies, including structured "+json" / "+yaml" subtypes
        val contentTypes = RequestPredicate {
            // A request without a Content-Type header yields an empty Optional and so never
            // matches. The suffix checks are case-insensitive, so "application/vnd.x+JSON" matches
            // as well as "application/json;charset=UTF-8".
            it.headers().contentType().map { ct ->
                when {
                    APPLICATION_JSON.isCompatibleWith(ct) -> true
                    ct.type == APPLICATION && ct.subtype.lowercase(Locale.ROOT).endsWith(PLUS_JSON) -> true
                    APPLICATION_YAML.isCompatibleWith(ct) -> true
                    ct.type == APPLICATION && ct.subtype.lowercase(Locale.ROOT).endsWith(PLUS_YAML) -> true
                    else -> false
                }
            }.orElse(false)
        }
    }

    /**
     * Must stay declared before router, because router's initializer logs through this delegate
     * and Kotlin initializes properties in declaration order.
     */
    val log: Log by logFactory()

    val router: RouterFunction<ServerResponse> = router {
        properties.urlPrefix.nest {
            // Route order follows the iteration order of byRepo, since mapValues and filterValues
            // keep the key order.
            val repos = reposWithEndpoints(metaModel.byRepo)
            // Lists the repository names that kept at least one type with an endpoint.
            builder().GET("", RepositoriesHandler(properties, repos.keys))
            repos.forEach { (repo, types) ->
                repo.nest {
                    builder().GET("", TypesHandler(properties, types.map(MetaType<*>::entity)))
                    types.forEach { registerType(it) }
                }
            }

            // Registered after all entity routes within the prefix nest; the path is normalized to
            // one leading slash, so "gone" and "/gone" both become "/gone".
            if (properties.notServedIsLocal()) {
                val path = "/" + properties.notServedPath.removePrefix("/")
                builder().route(RequestPredicates.path(path), NotServedHandler())
            }
        }
    }.also {
        // Dumps the router's string form at the configured level once construction finishes.
        log.log(properties.logHandlersLevel) { "Registered Handlers:\n$it" }
    }

    override fun route(request: ServerRequest): Optional<HandlerFunction<ServerResponse>> =
        router.route(request)

    private fun RouterFunctionDsl.registerType(metaType: MetaType<*>) {
        val operations = metaType.entity.restOperations

        // Create and search bind to the type's collection path, while read, update and delete bind
        // to the key path with placeholders; POST and PATCH also require a JSON or YAML body type.
        metaType.entity.restPath.nest {
            val keyPath = metaType.key.pathWithPlaceholders()

            // OFF disables the operation's endpoint
            if (operations.create != CrudRestOperations.OFF)
                builder().POST("", contentTypes, CreateHandler(metaType))

            if (operations.read != CrudRestOperations.OFF)
                builder().GET(keyPath, ReadHandler(metaType))

            if (operations.search != CrudRestOperations.OFF)
                builder().GET("", SearchHandler(metaType))

            if (operations.update != CrudRestOperations.OFF)
                builder().PATCH(keyPath, contentTypes, UpdateHandler(metaType))

            if (operations.delete != CrudRestOperations.OFF)
                builder().DELETE(keyPath, DeleteHandler(metaType))
        }
    }

    /**
     * Example: a repository whose two types both have every operation off maps to an empty list
     * and is removed, so it gets neither a listing nor a nest.
     */
    private fun reposWithEndpoints(storages: Map<String, List<MetaType<*>>>): Map<String, List<MetaType<*>>> =
        storages.mapValues { (_, v) -> typesWithEndpoints(v) }
            .filterValues { it.isNotEmpty() }

    private fun typesWithEndpoints(types: List<MetaType<*>>): List<MetaType<*>> =
        types.filter { it.entity.restOperations.anyOn() }

    // Reads the DSL's private RouterFunctions.Builder via reflection
    private fun RouterFunctionDsl.builder(): RouterFunctions.Builder =
        this::class.memberProperties
            .firstOrNull { it.name == "builder" }
            ?.let {
                // The property is private, so it must be made accessible first; if no property
                // named builder exists, the null result fails the cast and router construction
                // throws.
                it.isAccessible = true
                it.getter.call(this)
            } as RouterFunctions.Builder

    /**
     * Subclasses supply only the controller call, while handle() wraps it so controller exceptions
     * pass through the exception handler. toString gives names such as ReadHandler(type=...).
     */
    abstract inner class Handler(val metaType: MetaType<*>) : HandlerFunction<ServerResponse> {
        override fun handle(request: ServerRequest) = exceptionHandler.tryWithExceptionHandling {
            handleInner(request)
        }

        abstract fun handleInner(request: ServerRequest): ServerResponse
        override fun toString() = javaClass.simpleName + "(type=" + metaType.entity.type + ")"
    }

    /**
     * Each of these subclasses forwards the request and its fixed meta type to one controller
     * operation.
     */
    inner class CreateHandler(type: MetaType<*>) : Handler(type) {
        override fun handleInner(request: ServerRequest) =
            controller.create(metaType, request)
    }

    inner class ReadHandler(type: MetaType<*>) : Handler(type) {
        override fun handleInner(request: ServerRequest) =
            controller.read(metaType, request)
    }

    inner class SearchHandler(type: MetaType<*>) : Handler(type) {
        override fun handleInner(request: ServerRequest) =
            controller.search(metaType, request)
    }

    inner class UpdateHandler(type: MetaType<*>) : Handler(type) {
        override fun handleInner(request: ServerRequest) =
            controller.update(metaType, request)
    }

    inner class DeleteHandler(type: MetaType<*>) : Handler(type) {
        override fun handleInner(request: ServerRequest) =
            controller.delete(metaType, request)
    }

    inner class NotServedHandler : HandlerFunction<ServerResponse> {
        override fun handle(request: ServerRequest): ServerResponse = exceptionHandler.tryWithExceptionHandling {
            // Always throws, and the wrapper turns this into a 421 response telling the client to
            // resolve the link through another application.
            throw CrudRestException(
                    HttpStatus.MISDIRECTED_REQUEST.value(),
                    "This application does not serve the requested entity. " +
                            "Resolve the link's 'uri' through whichever sibling application serves it."
            )
        }
    }
}
