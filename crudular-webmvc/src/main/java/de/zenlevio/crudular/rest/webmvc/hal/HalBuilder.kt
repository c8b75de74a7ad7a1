/*
 * Builds HAL response documents for the create, read, search, update and delete results of entity
 * types. Each single-entity document holds the entity's REST-readable fields as content, plus a
 * self link, links for reference and nested fields, back links to searches of referencing types,
 * and embedded documents for expanded entities. Every document is then passed to the matching hook
 * on extensions, which may replace it. Link data for each meta type is computed once at
 * construction and reused. Search documents add paging links and embed one item document per
 * result.
 */
package de.zenlevio.crudular.rest.webmvc.hal

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.anyItemOn
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudUri
import de.zenlevio.crudular.api.rest.CrudUri.Companion.toQueryString
import de.zenlevio.crudular.api.rest.DeleteResponse
import de.zenlevio.crudular.api.rest.SearchResponse
import de.zenlevio.crudular.api.rest.hal.HalDocument
import de.zenlevio.crudular.api.rest.hal.HalLink
import de.zenlevio.crudular.rest.CrudRestHalExtensions
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.CrudUriService
import java.net.URI
import org.springframework.hateoas.IanaLinkRelations
import org.springframework.hateoas.LinkRelation
import org.springframework.hateoas.mediatype.hal.HalLinkRelation

class HalBuilder(
    val properties: CrudRestProperties,
    val uriService: CrudUriService,
    val extensions: CrudRestHalExtensions
) {

    /**
     * Built eagerly for every type in the meta model; the call resolves to the private typeLinks
     * function, which only needs properties and so can run before the later fields are
     * initialised.
     */
    private val typeLinks = uriService.metaModel.types
        .associateWith { typeLinks(it) }

    // href used for links to types that are not served over REST
    private val notServedHref = properties.notServedHref()

    fun <E : HasBK<*>> forCreate(
        metaType: MetaType<E>,
        result: ReadResult<E, *>
    ): HalDocument<*> = halCreateReadExtendDocument(metaType, result) { extensions.extendCreate(metaType, result, it) }

    fun <E : HasBK<*>> forRead(
        metaType: MetaType<E>,
        result: ReadResult<E, *>
    ): HalDocument<*> = halCreateReadExtendDocument(metaType, result) { extensions.extendRead(metaType, result, it) }

    fun <E : HasBK<*>> forSearch(
        metaType: MetaType<E>,
        search: Search<out E>,
        result: ReadResultList<E, *>
    ): HalDocument<*> {
        val typeUri = metaType.links().typeUrl
        val searchParams = uriService.queryMap(search)
        // Link order is self, next, first, then one "result" link per item; listOfNotNull drops
        // paging links that do not apply.
        val links = listOfNotNull(
            halLink(search),
            nextPageLink(result, searchParams, typeUri),
            firstPageLink(search, searchParams, typeUri)
        ) + result.map {
            halLink(it.key, LinkRelation.of("result"))
        }
        // All items sit under the single uncuried "result" relation and are built by
        // forSearchItem, so extendSearchItem runs once per item before extendSearch sees the whole
        // page.
        val resultMap: Map<HalLinkRelation, Any> =
            mapOf(
                HalLinkRelation.uncuried("result") to
                    result.map { forSearchItem(metaType, it) }
            )
        return JacksonHalDocument(
            content = SearchResponse(result.size),
            embedded = resultMap,
            links = links
        ).let { extensions.extendSearch(metaType, search, result, it) }
    }

    fun <E : HasBK<*>> forSearchItem(
        metaType: MetaType<E>,
        result: ReadResult<E, *>
    ): HalDocument<*> = halCreateReadExtendDocument(metaType, result) { extensions.extendSearchItem(metaType, result, it) }

    fun <E : HasBK<*>> forUpdate(
        metaType: MetaType<E>,
        result: ReadResult<E, *>
    ): HalDocument<*> = halCreateReadExtendDocument(metaType, result) { extensions.extendUpdate(metaType, result, it) }

    fun <E : HasBK<*>> forDelete(
        metaType: MetaType<E>,
        key: BK<out E>,
        result: Int
    ): HalDocument<*> = JacksonHalDocument(
        content = DeleteResponse(result),
        links = listOf(halLink(key))
    ).let { extensions.extendDelete(metaType, key, it) }

    /**
     * Shared by create, read, search item and update; extend runs last, so each hook receives the
     * fully linked document.
     */
    private fun <E : HasBK<*>> halCreateReadExtendDocument(
        metaType: MetaType<E>,
        result: ReadResult<E, *>,
        extend: (HalDocument<*>) -> HalDocument<*>
    ): HalDocument<*> =
        JacksonHalDocument(
            content = readContent(metaType, result),
            links = listOf(halLink(result.key))
                        + relationLinks(metaType, result.entity)
                        + nestedLinks(metaType, result.entity)
                        + backLinks(metaType, result.key),
            embedded = embedded(result.expandedEntities)
        ).let(extend)

    private fun readContent(metaType: MetaType<*>, result: ReadResult<*, *>): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            metaType.entity.fieldsRestRead.forEach {
                // The value is read through the reflected getter; a null value leaves the key out
                // of the map instead of writing null.
                val value = it.property.getter.call(result.entity)
                if (value != null) put(it.restField, restValue(it, value))
            }
        }
    }

    /**
     * Recurses through collections and drops null elements, so a list [descriptor, null, 5]
     * becomes [descriptor map, 5].
     */
    private fun restValue(metaField: MetaField, value: Any): Any {
        return when (value) {
            is Descriptor<*, *> -> descriptorContent(metaField, value)
            is Collection<*> -> value.mapNotNull { v -> v?.let { restValue(metaField, it) } }
            else -> value
        }
    }

    /**
     * Falls back to the raw descriptor object when the field has no referenced type or that type
     * has no descriptor; descriptor fields with null values are left out.
     */
    private fun descriptorContent(
        metaField: MetaField,
        value: Descriptor<*, *>
    ): Any = metaField.referencedType?.descriptor
        ?.fieldsRestRead
        ?.mapNotNull { dField ->
            dField.value(value)?.let { dValue -> dField.restField to restValue(dField, dValue) }
        }
        ?.toMap()
        ?: value

    private fun embedded(expandedEntities: Map<Expand, HasBK<*>>): Map<HalLinkRelation, Any> {
        return expandedEntities.map { (expand, entity) ->
            val rel = HalLinkRelation.uncuried(expand.path.joinToString("."))
            @Suppress("UNCHECKED_CAST")
            rel to forRead(expand.type as MetaType<HasBK<*>>, ReadResult(entity))
        }.toMap()
    }

    private fun halLink(
        key: BK<*>,
        rel: LinkRelation = IanaLinkRelations.SELF
    ): HalLink {
        val type = uriService.typeOf(key)
        val keyParts = uriService.keyParts(type, key)
        // The href is the prefixed path, while uri holds the full form from the uri template; the
        // URI constructor throws URISyntaxException if that string is malformed.
        return HalLinkSpring(
            rel,
            type.linkTemplates.path(properties.urlPrefix, keyParts),
            uri = URI(type.linkTemplates.uri(keyParts))
        )
    }

    private fun halLink(
        search: Search<*>,
        rel: LinkRelation = IanaLinkRelations.SELF
    ): HalLink = HalLinkSpring(
        rel,
        uriService.path(search).toPath(properties.urlPrefix)
    )

    private fun relationLinks(
        metaType: MetaType<*>,
        entity: HasBK<*>
    ): List<HalLink> {
        val referenceRels = metaType.links().referenceRels
        return metaType.entity.relFields.mapNotNull { field ->
            val rel = field.property.getter.call(entity) as? BK<*>
            rel?.let { referenceRels[field]?.toLink(it) }
        }
    }

    private fun nestedLinks(
        metaType: MetaType<*>,
        entity: HasBK<*>
    ): List<HalLink> {
        val referenceRels = metaType.links().referenceRels
        return metaType.entity.nestedFields.mapNotNull { field ->
            val nested = field.property.getter.call(entity) as? HasBK<*>
            // Nested fields hold whole entities, so the link target is the nested entity's own
            // key.
            nested?.let { referenceRels[field]?.toLink(it.key()) }
        }
    }

    private fun backLinks(
        metaType: MetaType<*>,
        key: BK<*>
    ): List<HalLink> = metaType.links().backRels.takeIf { it.isNotEmpty() }
        ?.let {
            // This entity's full uri becomes the filter value, so a BackRel with searchUrl
            // "/orders" and param "customer" yields "/orders?" followed by the query string of
            // customer mapped to that uri.
            val selfUri = metaType.linkTemplates.uri(uriService.keyParts(metaType, key))
            it.map { back ->
                HalLinkSpring(back.rel, "${back.searchUrl}?${mapOf(back.param to selfUri).toQueryString()}")
            }
        }
        ?: emptyList()

    private fun MetaType<*>.links(): TypeLinks {
        // The fallback is not stored, so it is recomputed on every call.
        return typeLinks[this] ?: typeLinks(this) // for types missing from the precomputed map
    }

    private fun typeLinks(type: MetaType<*>): TypeLinks {
        val urlPrefix = properties.urlPrefix
        // Reference and nested fields share one map keyed by MetaField, so relationLinks and
        // nestedLinks each look up only their own fields; fields whose read operation is OFF or
        // that have no referenced type get no link.
        val referenceRels = (type.entity.relFields + type.entity.nestedFields)
            .filter { it.restOperations.read != CrudRestOperations.OFF }
            .mapNotNull {
                // Fields with no referenced type are skipped, since no target path can be built
                // for them.
                val targetType = it.referencedType ?: return@mapNotNull null
                it to ReferenceRel(
                    LinkRelation.of("${targetType.linkTemplates.path(urlPrefix)}?via=${it.restField}"),
                    it.restField,
                    targetType,
                    targetType.entity.restOperations.anyItemOn()
                )
            }.toMap()
        // Keys are referencing fields and values are their owning types; a back link is kept only
        // when that type's search is not OFF and the field's rest flag is true.
        val backRels = type.referencedBy.filter {
            it.value.entity.restOperations.search != CrudRestOperations.OFF && it.key.rest
        }.map {
            BackRel(
                LinkRelation.of("${it.value.linkTemplates.path(urlPrefix)}?using=${it.key.property.name}"),
                it.value.linkTemplates.path(urlPrefix),
                it.key.property.name
            )
        }
        return TypeLinks(type.linkTemplates.path(urlPrefix), referenceRels, backRels)
    }

    private fun ReferenceRel.toLink(key: BK<*>): HalLink {
        val keyParts = uriService.keyParts(target, key)
        return HalLinkSpring(
            rel,
            if (served) target.linkTemplates.path(properties.urlPrefix, keyParts) else notServedHref,
            name = name,
            uri = URI(target.linkTemplates.uri(keyParts))
        )
    }

    private fun firstPageLink(
        search: Search<*>,
        searchParams: Map<String, String>,
        typeUrl: String
    ): HalLinkSpring? {
        // A first-page link appears only when the current search has a pivotKey; dropping that
        // parameter restarts paging at the start.
        return if (search.pivotKey == null) null
        else {
            val query = (searchParams - "pivotKey").toQueryString()
            HalLinkSpring(IanaLinkRelations.FIRST, "$typeUrl?$query")
        }
    }

    private fun nextPageLink(
        pageList: ReadResultList<*, *>,
        searchParams: Map<String, String>,
        typeUrl: String
    ): HalLinkSpring? {
        val nextPagePivot = pageList.nextPagePivot
        // Map plus pair replaces any existing pivotKey, so the next link keeps every other search
        // parameter and carries the new pivot as a uri string.
        return if (nextPagePivot == null) null
        else {
            val pivotUri = uriService.path(nextPagePivot).toURI().toString()
            val query = (searchParams + ("pivotKey" to pivotUri)).toQueryString()
            HalLinkSpring(IanaLinkRelations.NEXT, "$typeUrl?$query")
        }
    }

    /**
     * typeUrl is the type's path with the url prefix; referenceRels is keyed by both reference and
     * nested fields.
     */
    private data class TypeLinks(
        val typeUrl: String,
        val referenceRels: Map<MetaField, ReferenceRel>,
        val backRels: List<BackRel>
    )

    private data class ReferenceRel(
        val rel: LinkRelation,
        val name: String,
        val target: MetaType<*>,
        val served: Boolean
    )

    private data class BackRel(
        val rel: LinkRelation,
        val searchUrl: String,
        val param: String
    )
}
