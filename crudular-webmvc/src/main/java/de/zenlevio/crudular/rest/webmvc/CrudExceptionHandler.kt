/*
 * Declares one method that takes a function producing a ServerResponse and returns a
 * ServerResponse.
 */
package de.zenlevio.crudular.rest.webmvc

import org.springframework.web.servlet.function.ServerResponse

interface CrudExceptionHandler {
    fun tryWithExceptionHandling(execute: () -> ServerResponse): ServerResponse
}
