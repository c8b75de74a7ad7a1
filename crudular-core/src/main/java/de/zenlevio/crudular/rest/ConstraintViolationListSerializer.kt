/*
 * Writes a list of constraint violations as one JSON array, delegating each element to
 * ConstraintViolationSerializer so that every item gets the same object shape.
 */
package de.zenlevio.crudular.rest

import jakarta.validation.ConstraintViolation
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ConstraintViolationListSerializer : ValueSerializer<List<ConstraintViolation<*>>>() {

    override fun serialize(value: List<ConstraintViolation<*>>, gen: JsonGenerator, provider: SerializationContext) {
        // One element serializer serves the whole call; an empty list yields [].
        val constraintViolationSerializer = ConstraintViolationSerializer()
        gen.writeStartArray()
        value.forEach {
            constraintViolationSerializer.serialize(it, gen, provider)
        }
        gen.writeEndArray()
    }
}
