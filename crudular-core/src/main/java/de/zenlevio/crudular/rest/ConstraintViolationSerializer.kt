package de.zenlevio.crudular.rest

import jakarta.validation.ConstraintViolation
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ConstraintViolationSerializer : ValueSerializer<ConstraintViolation<*>>() {

    override fun serialize(value: ConstraintViolation<*>, gen: JsonGenerator, provider: SerializationContext) {
        // Each member is written only when non-null, so clients must treat all three keys as
        // optional.
        gen.writeStartObject()
        value.propertyPath?.let {
            gen.writeName("propertyPath")
            // Named path nodes are joined with "/", giving e.g. "address/street" for nodes "address"
            // and "street"; a class-level violation's unnamed node adds nothing.
            gen.writeString(it.mapNotNull { node -> node.name }.joinToString("/"))
        }
        value.messageTemplate?.let {
            gen.writeName("messageTemplate")
            gen.writeString(it)
        }
        value.message?.let {
            gen.writeName("message")
            gen.writeString(value.message)
        }
        gen.writeEndObject()
    }
}
