/*
 * Serializes a HAL document with Jackson. Links are regrouped by rel into "_links", embedded
 * resources go under "_embedded", and the content object's properties are merged into the document
 * object itself. Map content is written through the any-getter. Other content goes through the
 * nested unwrapping serializer, which skips maps so their entries are not written twice. addLink
 * and withEmbedded return new documents and leave this one unchanged.
 */
package de.zenlevio.crudular.rest.webmvc.hal

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.annotation.JsonUnwrapped
import de.zenlevio.crudular.api.rest.hal.HalDocument
import de.zenlevio.crudular.api.rest.hal.HalLink
import org.springframework.hateoas.Link
import org.springframework.hateoas.Links
import org.springframework.hateoas.mediatype.hal.HalLinkRelation
import tools.jackson.core.JsonGenerator
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.annotation.JsonSerialize
import tools.jackson.databind.ser.std.StdSerializer
import tools.jackson.databind.util.NameTransformer

@JsonPropertyOrder("links", "attributes", "entity", "entities", "embedded", "templates", "metadata")
class JacksonHalDocument<T>(
    @get:JsonInclude(Include.NON_EMPTY)
    override val attributes: Map<String, Any?>? = null,
    @get:JsonUnwrapped @get:JsonSerialize(using = MapSuppressingUnwrappingSerializer::class)
    override val content: T? = null,
    @get:JsonProperty(value = "_embedded") @get:JsonInclude(NON_EMPTY)
    override val embedded: Map<HalLinkRelation, Any> = emptyMap(),
    @get:JsonIgnore
    override val links: List<HalLink> = emptyList(),
) : HalDocument<T> {

    /**
     * Copy constructor: each argument defaults to the source document's value, so callers name
     * only what changes. The embedded keys are cast eagerly, so a key that is not a
     * HalLinkRelation throws ClassCastException here. toList gives the copy its own links list.
     */
    constructor(
        original: HalDocument<T>,
        attributes: Map<String, Any?>? = original.attributes,
        content: T? = original.content,
        embedded: Map<HalLinkRelation, Any> = original.embedded.mapKeys { it.key as HalLinkRelation },
        links: List<HalLink> = original.links.toList(),
    ) : this(attributes, content, embedded, links)

    /**
     * Returns a new document and leaves this one untouched.
     */
    override fun addLink(vararg links: HalLink): HalDocument<T> =
        JacksonHalDocument(this, links = this.links + links)

    /**
     * Keyed by rel: a rel with one link holds that link, a rel shared by several links holds them
     * as a list in the order added.
     */
    @JsonProperty(value = "_links", required = false) @JsonInclude(NON_EMPTY)
    fun getLinksWithRel(): Map<String, Any> =
        links.groupBy { it.rel }.mapValues { (_, links) -> links.singleOrNull() ?: links }

    /**
     * Keeps attributes, content and links, and replaces the embedded map as a whole instead of
     * merging into it.
     */
    fun withEmbedded(embedded: Map<HalLinkRelation, Any>) =
        JacksonHalDocument<T>(attributes, content, embedded, links)

    companion object {
        // Nulls are dropped first, so optional links can be passed directly; passing only nulls or
        // nothing yields empty Links.
        fun links(vararg links: Link?): Links = Links.of(links.filterNotNull())
    }

    /**
     * Only Map content yields entries here, and Jackson writes each one as a top-level document
     * property. The cast checks only that the content is a Map, not the key types. Any other
     * content gives null and adds nothing.
     */
    @JsonAnyGetter
    @Suppress("unused", "UNCHECKED_CAST")
    private fun getMapContent(): Map<String, Any>? =
        content as? Map<String, Any>

    class MapSuppressingUnwrappingSerializer : StdSerializer<Any>(Any::class.java) {
        // Reporting itself as unwrapping lets @JsonUnwrapped merge the content's properties into
        // the enclosing object instead of nesting them.
        override fun isUnwrappingSerializer() = true

        override fun serialize(value: Any?, gen: JsonGenerator, provider: SerializationContext) {
            // Null content writes nothing, and Map content is left to getMapContent, which already
            // emits its entries.
            if (value == null || value is Map<*, *>) return

            // Uses the regular serializer for the runtime class in its unwrapping form with NOP
            // renaming, so property names stay as the content type defines them.
            val unwrappingSerializer = provider.findValueSerializer(value.javaClass)
                .unwrappingSerializer(NameTransformer.NOP)
            unwrappingSerializer.serialize(value, gen, provider)
        }
    }
}
