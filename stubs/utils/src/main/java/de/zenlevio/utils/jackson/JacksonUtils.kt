// Stand-in for the maker's library de.zenlevio.utils, written from this project's calls.
package de.zenlevio.utils.jackson

import com.fasterxml.jackson.annotation.JsonTypeInfo
import tools.jackson.databind.DefaultTyping
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator
import tools.jackson.databind.node.ObjectNode
import tools.jackson.module.kotlin.KotlinModule

/**
 * A builder of a mapper that reads and writes Kotlin classes. Each mapper gets a builder of its own,
 * since building applies the modules to the builder again.
 */
private fun kotlinMapperBuilder(): JsonMapper.Builder = JsonMapper.builder().addModule(KotlinModule.Builder().build())

/** The shared builder that the web starter hands to Spring. */
val JSON_MAPPER_BUILDER: JsonMapper.Builder = kotlinMapperBuilder()

val MAPPER: JsonMapper = kotlinMapperBuilder().build()

/** Writes the runtime class of every non-final value, so a tree reads back into the same classes. */
val MAPPER_POLYMORPHIC: JsonMapper = kotlinMapperBuilder()
    .activateDefaultTyping(
        BasicPolymorphicTypeValidator.builder().allowIfBaseType(Any::class.java).build(),
        DefaultTyping.NON_FINAL,
        JsonTypeInfo.As.PROPERTY
    )
    .build()

fun Any.toPolyNode(): JsonNode = MAPPER_POLYMORPHIC.valueToTree(this)

operator fun ObjectNode.set(name: String, value: Any?) {
    set(name, MAPPER_POLYMORPHIC.valueToTree<JsonNode>(value))
}
