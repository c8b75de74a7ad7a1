/*
 * Translates between CrudUri values and the model: it resolves repo and type names to a MetaType,
 * a key or a search, and writes keys, searches and types back as URIs. Every lookup goes through
 * MetaModel, and a missing type ends in a CrudularException rather than null. Key URIs carry one
 * path part per key accessor, which uriToKey hands back to the type's key factory. Searches travel
 * as query parameters built by queryMap and read back by the search meta's create.
 */
package de.zenlevio.crudular.rest

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaSearch
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudUri
import de.zenlevio.crudular.api.rest.FromUriUtil
import de.zenlevio.crudular.api.rest.ToUriUtil
import de.zenlevio.crudular.data.DefaultSearch

import java.lang.reflect.Modifier

import kotlin.reflect.jvm.javaField

class CrudUriService(val metaModel: MetaModel) :
    FromUriUtil,
    ToUriUtil {

    override fun uriToType(uri: CrudUri): MetaType<*> {
        return metaModel.by(uri.repo, uri.type) ?: throw CrudularException("No type found for ${uri.repo}/${uri.type}")
    }

    /**
     * Resolves the type first, so an unknown repo/type fails before the key factory sees the
     * parts.
     */
    override fun uriToKey(uri: CrudUri): BK<*> {
        return uriToType(uri).key.factory.invoke(uri.keyParts)
    }

    override fun uriToSearch(uri: CrudUri): Search<*> {
        return uriToType(uri).search.create(uri.params)
    }

    override fun path(key: BK<*>): CrudUri {
        val metaType = typeOf(key)
        return CrudUri(metaType.entity.repo, metaType.entity.restPath, keyParts(metaType, key))
    }

    /** The type [key] is the key of. */
    fun typeOf(key: BK<*>): MetaType<*> = metaType(key.javaClass)

    /**
     * Parts follow the accessor order of the key meta, which is the order the key factory receives
     * them in from uriToKey.
     */
    fun keyParts(type: MetaType<*>, key: BK<*>): List<String> =
        type.key.accessors.map { accessor -> accessor(key).toString() }

    override fun path(search: Search<*>): CrudUri {
        val metaType = metaType(search)
        val queryMap = queryMap(search)
        return CrudUri(metaType.entity.repo, metaType.entity.restPath, emptyList(), queryMap)
    }

    override fun typePath(type: Class<*>): CrudUri {
        val metaType = metaType(type)
        return CrudUri(metaType.entity.repo, metaType.entity.restPath)
    }

    override fun typePath(key: BK<*>): CrudUri {
        val metaType = metaType(key.javaClass)
        return CrudUri(metaType.entity.repo, metaType.entity.restPath)
    }

    override fun typePath(search: Search<*>): CrudUri {
        val metaType = metaType(search)
        return CrudUri(metaType.entity.repo, metaType.entity.restPath)
    }

    /**
     * Parameters keep insertion order: search fields in meta order, then pageSize, orderBy and
     * pivotKey. Null fields are left out.
     */
    override fun queryMap(search: Search<*>): Map<String, String> {
        val metaType = metaType(search)
        val map = LinkedHashMap<String, String>()
        for (searchField in metaType.search.fields) {
            if (excludeSearchField(metaType.search, searchField)) continue
            val getter = searchField.property.getter
            val fieldValue = getter.call(search)
            if (fieldValue != null) {
                // Keys are written as their URI
                val value = if (fieldValue is BK<*>) path(fieldValue).toURI() else fieldValue
                map[searchField.property.name] = value.toString()
            }
        }
        // Page size and jitter share one value; for example, pageSize 20 with jitter 5 gives
        // "20+5".
        map["pageSize"] = "${search.pageSize}+${search.jitter}"
        val orderBy = orderByParam(search.orderBy)
        if (orderBy != null) {
            map["orderBy"] = orderBy
        }

        val pivotKey = search.pivotKey
        if (pivotKey != null) {
            map["pivotKey"] = path(pivotKey).toURI().toString()
        }

        return map
    }

    /**
     * Leaves out the type property of DefaultSearch subclasses and any property whose backing
     * field is transient.
     */
    private fun excludeSearchField(metaType: MetaSearch<*>, searchField: MetaSearchField): Boolean {
        if (DefaultSearch::class.java.isAssignableFrom(metaType.type) &&
            searchField.property.name == "type"
        ) return true
        val javaField = searchField.property.javaField
        if (javaField != null && Modifier.isTransient(javaField.modifiers)) return true
        return false
    }

    private fun orderByParam(orderBy: List<Search.Order>?): String? {
        // No parameter for a null or empty order list; otherwise each order's rest form is joined
        // with commas.
        if (orderBy == null || orderBy.isEmpty()) return null
        return orderBy.joinToString(",") { order -> order.rest(metaModel) }
    }

    private fun metaType(type: Class<*>): MetaType<*> {
        return metaModel.by(type) ?: throw CrudularException("No MetaType found for $type.")
    }

    /**
     * Resolved by MetaModel from the search object itself rather than by a class lookup.
     */
    private fun metaType(search: Search<*>): MetaType<HasBK<*>> =
        metaModel.typeOf(search)
}
