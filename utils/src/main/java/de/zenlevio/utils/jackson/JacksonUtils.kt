package de.zenlevio.utils.jackson

import com.fasterxml.jackson.annotation.JsonTypeInfo
import tools.jackson.databind.DefaultTyping
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator
import tools.jackson.databind.node.ObjectNode
import tools.jackson.module.kotlin.KotlinModule

/** The shared builder of the JSON mappers; it reads and writes Kotlin classes. */
val JSON_MAPPER_BUILDER: JsonMapper.Builder = JsonMapper.builder().addModule(KotlinModule.Builder().build())

val MAPPER: JsonMapper = JSON_MAPPER_BUILDER.build()

/** Writes the runtime class of every non-final value, so a tree reads back into the same classes. */
val MAPPER_POLYMORPHIC: JsonMapper = JsonMapper.builder()
    .addModule(KotlinModule.Builder().build())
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
