/*
 * Turns REST request input (path variables, JSON bodies and query parameters) into business keys,
 * entities, field patches, searches and expand trees. Reference values arrive as URI strings; they
 * are resolved to keys through CrudUriService, checked against the referenced MetaType and, where
 * a JSON body is bound, written back as JSON trees the mapper can read. Body properties are
 * consumed by removing them from the caller's ObjectNode, so entity and patches mutate their
 * argument. Whatever is left over afterwards, like unresolvable orderBy paths, goes to
 * handleRemaining, whose reaction depends on the configured illegalProperties behavior.
 */
package de.zenlevio.crudular.rest.webmvc.handler

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatch1
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.MetaPath
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.data.order
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudRestException
import de.zenlevio.crudular.api.rest.CrudUri
import de.zenlevio.crudular.data.DefaultSearch
import de.zenlevio.crudular.data.Expands
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.CrudUriService
import de.zenlevio.crudular.rest.IllegalPropertiesBehavior
import de.zenlevio.logging.logFactory
import java.net.URI
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaType
import org.springframework.http.HttpStatus
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.JsonNodeType
import tools.jackson.databind.node.ObjectNode

class RestEntityParser(
    val mapper: ObjectMapper,
    val uriService: CrudUriService,
    val properties: CrudRestProperties) {
    /**
     * Used only by handleRemaining for the LOG_INFO and LOG_WARN behaviors.
     */
    val log by logFactory()

    /**
     * Build the key from the path variables "<restField>_<index>"; missing path variables are skipped.
     */
    fun <E : HasBK<*>> key(metaType: MetaType<E>, pathVariables: Map<String, String>): BK<E> {
        val repo = metaType.entity.repo
        val restPath = metaType.entity.restPath
        // The suffix is the field's position among the flattened key fields, e.g. fields code and
        // version are looked up as "code_0" and "version_1"; an absent variable yields null here.
        val params: List<String?> = metaType.key.flattenedFields.mapIndexed { i, field ->
            pathVariables[field.restField + "_" + i]
        }
        // uriToKey returns an untyped key, hence the cast; after filterNotNull the remaining
        // values shift position when a variable in the middle is missing.
        @Suppress("UNCHECKED_CAST")
        return uriService.uriToKey(CrudUri(repo, restPath, params.filterNotNull())) as BK<E>
    }

    /**
     * Copies only fieldsRestCreate values into a new node keyed by Kotlin property name instead of
     * REST field name, so the mapper binds to the property.
     */
    fun <E : HasBK<*>> entity(metaType: MetaType<E>, json: ObjectNode): E {
        val stripped = mapper.createObjectNode()
        metaType.entity.fieldsRestCreate.forEach {field ->
            val node: JsonNode? = json.remove(field.restField)
            if (node != null) {
                stripped[field.property.name] = parseValue(field, node)
            }
        }
        // Runs after the loop so only properties no create field consumed are reported.
        handleRemaining(json)
        return mapper.treeToValue(stripped, metaType.entity.type)
    }

    /**
     * Textual key or descriptor fields become key JSON, back-reference arrays get each text
     * element converted, and any other node, such as a key already given as an object, passes
     * through unchanged.
     */
    fun parseValue(field: MetaField, node: JsonNode): JsonNode {
        return if ((field.isBk || field.isDescriptor) && node.isTextual) {
            parseKey(field, node.asText())
        } else if (field.isBackRef && node.isArray) {
            parseElements(field, node)
        } else {
            node
        }
    }

    /**
     * Builds a new array; non-text elements are copied as they are, text elements are resolved as
     * URIs.
     */
    private fun parseElements(field: MetaField, node: JsonNode): JsonNode {
        val array = mapper.createArrayNode()
        for (i in 0 until node.size()) {
            val element = node[i]
            array.add(
                if (element.isTextual) {
                    parseKey(field, element.asText())
                } else {
                    element
                }
            )
        }
        return array
    }

    /**
     * Serializes the resolved key back into a tree so it can be embedded in JSON that the mapper
     * later binds.
     */
    fun parseKey(field: MetaField, uri: String): JsonNode {
        val key = key(field, uri)
        return mapper.valueToTree<JsonNode>(key)
    }

    private fun key(field: MetaField, uri: String) = key(uri, "field '${field.restField}'", field.referencedType)

    /**
     * Any RuntimeException from URI parsing or resolution becomes a 400 naming the location; with
     * expected null the key's type is not checked.
     */
    private fun key(uri: String, at: String, expected: MetaType<*>?): BK<*> {
        val key = try {
            uriService.uriToKey(URI.create(uri))
        } catch (e: RuntimeException) {
            throw CrudRestException(HttpStatus.BAD_REQUEST.value(), "Illegal URI '$uri' at $at: ${e.message}", e)
        }
        if (expected != null && !expected.key.type.isInstance(key)) {
            throw CrudRestException(
                HttpStatus.BAD_REQUEST.value(),
                "Illegal URI '$uri' at $at: must reference ${uriService.typePath(expected.entity.type).toURI()}, not ${uriService.typePath(key).toURI()}"
            )
        }

        return key
    }

    /**
     * Search field values are read by Kotlin property name, not REST field name, and all collected
     * args go to metaType.search.create.
     */
    fun <E : HasBK<*>> search(metaType: MetaType<E>, parameters: Map<String, String>): Search<E> {
        val args = mutableMapOf<String, Any?>()
        metaType.search.fieldsRest.forEach {
            val prop = it.property.name
            val paramValue = parameters[prop]
            if (paramValue != null) {
                args[prop] = value(it, paramValue)
            }
        }

        /*
         * Parse compound parameter "pageSize=<pageSize>+<jitter>" or "pageSize=<pageSize> <jitter>"
         */
        val pageSizeParam = parameters["pageSize"]
        if (pageSizeParam != null) {
            // "20+5" and "20 5" both give pageSize 20 and jitter 5, so a "+" decoded to a space by
            // form encoding still works; non-numeric parts throw NumberFormatException, which is
            // not caught here.
            val parts = pageSizeParam.split("+", " ")
            args["pageSize"] = parts[0].toInt()
            if (parts.size > 1) {
                args["jitter"] = parts[1].toInt()
            }
        }
        /*
         * Parse extra parameter "jitter=<jitter>"
         */
        val jitterParam = parameters["jitter"]
        // Read after pageSize, so "pageSize=20+5&jitter=7" ends with jitter 7.
        if (jitterParam != null) {
            args["jitter"] = jitterParam.toInt()
        }

        /*
         * Parse extra parameter "pivotKey=<uri>"
         */
        val pivotKeyParam = parameters["pivotKey"]
        if (pivotKeyParam != null) {
            // The pivot key must reference this same type, otherwise a 400 is thrown.
            args["pivotKey"] = key(pivotKeyParam, "parameter 'pivotKey'", metaType)
        }

        /*
         * Parse extra parameter "orderBy=<path>[-+]?,..." where the comma can be replaced by ";" or a space
         */
        val orderBy = parameters["orderBy"]
        if (orderBy != null) {
            args["orderBy"] = parseOrderBy(metaType, orderBy)
        }

        // Only DefaultSearch additionally receives the entity class.
        if (metaType.search.type == DefaultSearch::class.java) {
            args["type"] = metaType.entity.type
        }

        return metaType.search.create(args)
    }

    /**
     * Parse the (optional) "orderBy" request parameter.
     * Sort paths are separated by any of ",", ";" or " ", path segments by "." and each segment is a rest field name.
     * A path ending with "-" is sorted descending, otherwise ascending. Paths that cannot be resolved are passed to
     * [handleRemainingOrderBy].
     */
    private fun <E : HasBK<*>> parseOrderBy(metaType: MetaType<E>, sortString: String): List<Search.Order> {
        val remainingPaths = mutableListOf<String>()
        // "name,created-" gives name ascending and created descending; empty segments from
        // repeated separators are skipped, and a leading "+" or "-" is trimmed without affecting
        // direction.
        val orders = sortString.split(",", ";", " ").mapNotNull {path ->
            if (path.isBlank()) return@mapNotNull null
            val dir = if (path.endsWith("-")) Search.Direction.DESC else Search.Direction.ASC
            val rest = path.trim('-', '+').split(".")
            try {
                val metaPath = MetaPath.ofRest(metaType, rest)
                metaPath.propertyPath.order(dir)
            } catch (e: Exception) {
                remainingPaths += path
                null // NOSONAR
            }
        }
        handleRemainingOrderBy(remainingPaths)
        return orders
    }

    fun <E : HasBK<*>> patches(
        type: MetaType<E>,
        json: ObjectNode,
    ): FieldPatches<E> {
        // Only fieldsRestUpdate entries present in the body produce patches; the property cast is
        // unchecked, and toSet collapses equal patches.
        val patches = type.entity.fieldsRestUpdate.mapNotNull { field ->
            json.remove(field.restField)?.let {node ->
                FieldPatch1<E, Any?>(
                    field.property as KProperty1<E, Any?>,
                    value(field, node),
                )
            }
        }
        handleRemaining(json)
        return FieldPatches(patches.toSet())
    }

    /**
     * If the "expand" parameter is present, return the [Expand] combined from all its comma separated paths,
     * otherwise null.
     */
    fun expand(metaType: MetaType<*>, params: Map<String, List<String>>): Expand? {
        val expand = params["expand"]
        if (expand != null) {
            // Repeated parameters are joined first, so "a,b" plus "c" becomes "a,b,c"; folding
            // starts from the type's base expand and adds each path.
            val expandParam = expand.joinToString(",")
            return with(Expands) {
                expandParam.split(",").fold(metaType.expand()) { acc, path -> acc.plus(metaType.expand(path)) }
            }
        }
        return null
    }

    /**
     * A reference parameter always resolves to a checked key, even when empty; otherwise "" means
     * null, Strings pass through, and other types are read from the value wrapped as a JSON
     * string, so the mapper's string conversions apply.
     */
    private fun value(searchField: MetaSearchField, value: String): Any? {
        val referencedType = searchField.referencedType
        if (referencedType != null) {
            return key(value, "parameter '${searchField.property.name}'", referencedType)
        }
        if (value == "") {
            return null
        }
        if (searchField.type == String::class.java) {
            return value
        }
        return mapper.readValue("\"$value\"", searchField.type)
    }

    private fun value(
        metaField: MetaField,
        node: JsonNode
    ): Any? {
        // A text value for a descriptor becomes the property type read from the key JSON, for
        // another reference field the key itself, for a String property the text; numbers, objects
        // and arrays first go through parseValue so URI elements become keys, then are read into
        // the property's Java type.
        return node.let {
            when (it.nodeType) {
                JsonNodeType.NULL -> null
                JsonNodeType.BOOLEAN -> it.booleanValue()
                JsonNodeType.MISSING -> null
                JsonNodeType.STRING -> if (metaField.isDescriptor) {
                    descriptorValue(metaField, parseKey(metaField, it.asText()))
                } else if (metaField.referencedType != null) {
                    key(metaField, it.asText())
                } else if (metaField.property.returnType.classifier == String::class) {
                    it.asText()
                } else {
                    mapper.readValue(
                        it.toString(),
                        mapper.constructType(metaField.property.returnType.javaType)
                    )
                }
                else -> mapper.readValue(
                    parseValue(metaField, it).toString(),
                    mapper.constructType(metaField.property.returnType.javaType)
                )
            }
        }
    }

    /**
     * Round-trips the key tree through its JSON text to obtain the property's declared type.
     */
    private fun descriptorValue(metaField: MetaField, key: JsonNode): Any {
        return mapper.readValue(
            key.toString(), mapper.constructType(metaField.property.returnType.javaType)
        )
    }

    private fun handleRemainingOrderBy(paths: MutableList<String>) {
        if (paths.isEmpty()) return
        handleRemaining {
            "Illegal paths in orderBy: ${paths.joinToString()}"
        }
    }

    private fun handleRemaining(json: ObjectNode) {
        if (json.isEmpty) return
        handleRemaining {
            "Illegal properties in request body: ${json.propertyNames().joinToString()}"
        }
    }

    /**
     * The message is built lazily, so IGNORE never evaluates it; FAIL aborts with a 400.
     */
    private fun handleRemaining(msg: () -> String) {
        when (properties.illegalProperties) {
            IllegalPropertiesBehavior.IGNORE -> return
            IllegalPropertiesBehavior.LOG_INFO -> log.info(message = msg)
            IllegalPropertiesBehavior.LOG_WARN -> log.warn(message = msg)
            IllegalPropertiesBehavior.FAIL -> throw CrudRestException(HttpStatus.BAD_REQUEST.value(), msg())
        }
    }
}
