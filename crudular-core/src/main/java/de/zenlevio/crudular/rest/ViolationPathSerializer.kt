/*
 * Renders a Violation.Path as a single JSON string of node names joined by "/", e.g.
 * "address/street".
 */
package de.zenlevio.crudular.rest

import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueSerializer

class ViolationPathSerializer : ValueSerializer<Violation.Path>() {
    override fun serialize(value: Violation.Path, gen: JsonGenerator, provider: SerializationContext) {
        gen.writeString(value.joinToString("/") { it.name })
    }
}
