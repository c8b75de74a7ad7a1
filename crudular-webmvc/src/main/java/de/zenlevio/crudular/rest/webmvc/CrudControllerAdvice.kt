package de.zenlevio.crudular.rest.webmvc

import de.zenlevio.crudular.api.repo.CrudRepoRequestException
import de.zenlevio.crudular.api.rest.HasHttpStatus
import de.zenlevio.crudular.rest.ProblemDetails
import de.zenlevio.logging.logFactory
import de.zenlevio.logging.requestid.RequestIdService
import de.zenlevio.utils.CauseIterator
import de.zenlevio.utils.exceptionMessages
import de.zenlevio.utils.jackson.MAPPER
import java.net.URI
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.ErrorResponse
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.client.HttpStatusCodeException

/**
 *
 * Respond http error status code for more then [CrudRepoRequestException].
 *
 * The following logic applies (top to bottom, first match wins):
 *
 * - if the [Exception] implements [ErrorResponse], use its status code
 * - if the [Exception] implements [HasHttpStatus], use its status
 * - if the [Exception] is a [HttpStatusCodeException], use its status code
 * - if the [Exception] is or inherits [CrudRepoRequestException] we respond with a [HttpStatus.BAD_REQUEST]
 * - if the exception class has a [ResponseStatus] annotation, use its code
 * - if an exception in the cause chain implements [HasHttpStatus], use its status
 * - if an exception in the cause chain is a [CrudRepoRequestException] we respond with a [HttpStatus.BAD_REQUEST]
 * - fallback: [HttpStatus.INTERNAL_SERVER_ERROR]
 */
@ControllerAdvice
class CrudControllerAdvice {

    val log by logFactory()

    @ExceptionHandler(Exception::class)
    fun exceptionHandler(exception: Exception): ResponseEntity<*> {
        val problemDetails = toProblemDetails(exception)
        log.info { "A problem occurred handling a request. Providing ProblemDetails:\n${MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(problemDetails)}" }
        // Only 500 responses get the stack trace logged at error level. Client-side statuses are
        // logged just once, as the info line above.
        if (problemDetails.status == HttpStatus.INTERNAL_SERVER_ERROR.value()) log.error(exception) { "" }
        // The non-null assertion holds because getHttpStatus always returns a status, falling back
        // to 500.
        return ResponseEntity(problemDetails, null as HttpHeaders?, problemDetails.status!!)
    }

    /**
     * Type and title use the simple class name, so anonymous exception classes yield an empty
     * name. Instance ties the response to the current request id.
     */
    fun toProblemDetails(exception: Exception): ProblemDetails {
        val httpStatus = getHttpStatus(exception)
        return ProblemDetails(
            type = URI.create("/problem/${exception.javaClass.simpleName}"),
            title = "An ${exception.javaClass.simpleName} occurred ($httpStatus)",
            detail = exception.exceptionMessages(),
            instance = URI.create("urn:requestId:${RequestIdService.currentId()}"),
            status = httpStatus
        )
    }


    /**
     * Order matters: a direct type check wins over the annotation, and the annotation wins over
     * the cause chain. The `else null` hands off to the elvis chain only when none of the four
     * direct checks match.
     */
    fun getHttpStatus(exception: Exception): Int =
        if (exception is ErrorResponse) exception.statusCode.value()
        else if (exception is HasHttpStatus) exception.httpStatus
        else if (exception is HttpStatusCodeException) exception.statusCode.value()
        else if (exception is CrudRepoRequestException) HttpStatus.BAD_REQUEST.value()
        else null
            ?: statusAnnotation(exception)
            ?: CauseIterator(exception).asSequence().filterIsInstance<HasHttpStatus>().firstOrNull()?.httpStatus
            ?: (CauseIterator(exception).asSequence().filterIsInstance<CrudRepoRequestException>().firstOrNull()
                ?.let { HttpStatus.BAD_REQUEST.value() }
                ?: HttpStatus.INTERNAL_SERVER_ERROR.value())

    /**
     * findAnnotation also searches superclasses, so a subclass inherits a parent's ResponseStatus
     * code.
     */
    private fun statusAnnotation(exception: Exception): Int? =
        AnnotationUtils.findAnnotation(exception.javaClass, ResponseStatus::class.java)?.code?.value()
}
