/*
 * Wraps request handling so that any Exception thrown by the supplied block is logged as a warning
 * and answered with a problem+json response whose status and body come from the advice's
 * ProblemDetails.
 */
package de.zenlevio.crudular.rest.webmvc.handler

import de.zenlevio.crudular.rest.ProblemDetails
import de.zenlevio.crudular.rest.webmvc.CrudControllerAdvice
import de.zenlevio.crudular.rest.webmvc.CrudExceptionHandler
import de.zenlevio.logging.Log
import de.zenlevio.logging.logFactory
import org.springframework.http.MediaType
import org.springframework.web.servlet.function.ServerResponse

class ProblemDetailsExceptionHandler(
    val advice: CrudControllerAdvice,
) : CrudExceptionHandler {
    val log: Log by logFactory()

    override fun tryWithExceptionHandling(execute: () -> ServerResponse): ServerResponse {
        return try {
            execute()
        } catch (e: Exception) {
            log.warn(e) { "Exception while handling request" }
            return e.problemDetailsResponse()
        }
    }

    private fun Exception.problemDetailsResponse(): ServerResponse {
        val problemDetails: ProblemDetails = advice.toProblemDetails(this)
        // The advice must set a status, because a null status throws NullPointerException here,
        // outside the catch.
        return ServerResponse.status(problemDetails.status!!)
            .contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .body(problemDetails)
    }
}
