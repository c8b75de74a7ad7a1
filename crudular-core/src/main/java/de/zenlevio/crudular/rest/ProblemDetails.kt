/*
 * Builds an error response body as a string-keyed map, so the named fields and any extra entries
 * put through the map interface serialize together as one JSON object.
 */
package de.zenlevio.crudular.rest

import com.fasterxml.jackson.annotation.JsonInclude

import jakarta.validation.ConstraintViolation

import java.net.URI
import java.util.UUID

/**
 * Null map values are dropped on serialization, so status and violations vanish from the JSON when
 * they are null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
class ProblemDetails private constructor( // @formatter:off
    private val map: MutableMap<String, Any?> = mutableMapOf()
) : MutableMap<String, Any?> by map {
    constructor( // @formatter:off
        type: URI,
        title: String,
        detail: String,
        instance: URI = URI.create("urn:uuid:${UUID.randomUUID()}"),
        status: Int? = null,
        violations: Collection<ConstraintViolation<*>>? = null
    ) : this() {
        this.type = type
        this.title = title
        this.detail = detail
        this.status = status
        this.instance = instance
        this.violations = violations
    } // @formatter:on

    /**
     * Each property reads and writes the map entry of the same name.
     */
    var type: URI by map
    var title: String by map
    var status: Int? by map
    var detail: String by map
    var instance: URI by map
    var violations: Collection<ConstraintViolation<*>>? by map
    // @formatter:on
}
