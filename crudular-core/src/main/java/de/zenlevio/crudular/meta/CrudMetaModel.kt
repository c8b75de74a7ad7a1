/*
 * Builds the meta model by scanning the given packages in a fixed order inside init. Search
 * classes are paired with their entity. Entity types are built, given their searches and narrowed
 * by the exposure. Descriptors are then bound, views linked, field references resolved through a
 * map keyed by class, and accessors, search references and aggregations set before the lookup maps
 * are filled. Later steps read properties that earlier steps set on the types (descriptor, viewOf,
 * referencedType), so the steps cannot be reordered freely. Lookups go through byUrlPrefix or
 * byClass, and the typeOf variants throw when a class maps to no type.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.meta.MetaDescriptor
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.rest.CrudExposure
import de.zenlevio.crudular.data.DefaultSearch
import de.zenlevio.crudular.meta.MetaDescriptorUtils.descriptorEntityType
import de.zenlevio.crudular.meta.MetaDescriptorUtils.metaDescriptor
import de.zenlevio.crudular.meta.MetaKeyUtils.setAccessorsAndFactories
import de.zenlevio.crudular.meta.MetaKeyUtils.setSearchReferences
import de.zenlevio.crudular.meta.MetaSearchUtils.setFieldReferences
import de.zenlevio.crudular.meta.MetaSearchUtils.toSearch
import de.zenlevio.crudular.meta.MetaTypeUtils.setFieldReferences
import de.zenlevio.crudular.meta.MetaTypeUtils.toType
import de.zenlevio.crudular.rest.CrudUriUtils
import de.zenlevio.crudular.util.findSubclasses

/**
 * The [MetaModel] of the `@CrudEntity` classes found in [packages], with the `Search` and
 * `Descriptor` implementations found there bound to their entities. The types are narrowed by
 * [exposure]; an entry's custom search class becomes the primary search of its type.
 */
class CrudMetaModel(
    packages: List<String>,
    exposure: CrudExposure = CrudExposure.CEILING,
) : MetaModel {

    override val types: List<MetaType<out HasBK<*>>>
    override val descriptors: List<MetaDescriptor<*>>
    /**
     * Descriptor classes whose entity is not a built type, mapped to that entity class, or to null
     * when none could be derived.
     */
    override val unresolvedDescriptors: Map<Class<*>, Class<*>?>
    /**
     * Search classes bound to no built type, mapped the same way as unresolvedDescriptors.
     */
    override val unresolvedSearches: Map<Class<*>, Class<*>?>
    override val byRepo: Map<String, List<MetaType<*>>>
    override val byUrlPrefix: Map<String, MetaType<*>>
    /**
     * Maps entity, key, search and descriptor classes to their type; the precedence between them
     * is set by the write order at the end of init.
     */
    private val byClass: Map<Class<*>, MetaType<*>>

    init {
        val names = packages.toTypedArray()
        // distinct keeps a class found through more than one package from being handled twice.
        val searchClasses = findSubclasses<Search<*>>(*names).distinct()
        val searchEntities = searchClasses.associateWith { it.searchEntityType() }
        // Only classes with @CrudEntity count, and classes assignable to Descriptor are excluded,
        // so a descriptor never becomes a type of its own.
        val entityClasses = findSubclasses<HasBK<*>>(*names).distinct()
            .filter { it.isAnnotationPresent(CrudEntity::class.java) && !Descriptor::class.java.isAssignableFrom(it) }

        // An entity for which toType yields null is dropped by mapNotNull.
        types = entityClasses.mapNotNull { entityClass ->
            @Suppress("UNCHECKED_CAST")
            (entityClass as Class<HasBK<*>>).toType(searchClasses)
                ?.withSearches(searchEntities, exposure.entities[entityClass]?.primarySearch)
                ?.narrowedBy(exposure)
        }
        val byEntity = types.associateBy { it.entity.type }
        // A search is unresolved when its entity could not be derived or is not among the built
        // types; the faulty test model expects StrangerSearch mapped to Stranger here.
        unresolvedSearches = searchEntities.filterValues { entity -> entity == null || entity !in byEntity }

        val descriptorsByEntity = LinkedHashMap<MetaType<*>, MutableList<MetaDescriptor<*>>>()
        val unresolved = LinkedHashMap<Class<*>, Class<*>?>()
        // A descriptor joins the type of the entity it describes; one whose entity is unknown goes
        // to unresolved instead.
        findSubclasses<Descriptor<*, *>>(*names).distinct().forEach { descriptorClass ->
            val entity = descriptorClass.descriptorEntityType()
            val type = entity?.let { byEntity[it] }
            if (type == null) unresolved[descriptorClass] = entity
            else descriptorsByEntity.getOrPut(type) { ArrayList() } += descriptorClass.metaDescriptor(type)
        }
        unresolvedDescriptors = unresolved
        descriptors = descriptorsByEntity.values.flatten()
        // The first descriptor found for a type becomes its descriptor; any others appear only in
        // descriptors.
        descriptorsByEntity.forEach { (type, list) -> type.descriptor = list.first() }
        // viewOf has to be set here, because the sort below depends on it.
        types.forEach { type -> type.viewOf = type.entity.viewOfType?.let { byEntity[it] } }

        // A key resolves to the type it is the key of, the base before its views; a descriptor to
        // the entity it describes.
        val referenced = LinkedHashMap<Class<*>, MutableList<MetaType<*>>>()
        // Base types (viewOf null) sort first, so index 0 of each key's list, which every first()
        // below picks, is the base type. sortedBy is stable, so scan order is kept within each
        // group.
        types.sortedBy { if (it.viewOf == null) 0 else 1 }
            .forEach { referenced.getOrPut(it.key.type) { ArrayList() } += it }
        // A descriptor class maps to exactly the type it describes, replacing any earlier list for
        // that class.
        descriptorsByEntity.forEach { (type, list) -> list.forEach { referenced[it.type] = mutableListOf(type) } }
        @Suppress("UNCHECKED_CAST")
        val references = referenced as Map<Class<out BK<*>>, List<MetaType<*>>>
        // Field references are resolved only after every key and descriptor class is in the map; a
        // field whose class has no entry gets null.
        types.forEach { type ->
            type.setFieldReferences(references)
            type.searches.forEach { it.setFieldReferences(references) }
        }
        descriptors.forEach { descriptor ->
            descriptor.fields.forEach { it.referencedType = references[it.type]?.first() }
        }
        types.forEach { it.setAccessorsAndFactories() }
        types.forEach { it.setSearchReferences() }
        // For each described type, every back-reference field of any type that points at it
        // becomes an aggregation. Each descriptor of that type gets the same list.
        descriptorsByEntity.forEach { (described, list) ->
            val aggregations = types.flatMap { type ->
                type.entity.fields
                    .filter { it.isBackRef && it.referencedType == described }
                    .map { MetaDescriptor.Aggregation(type.entity, it) }
            }
            list.forEach { it.aggregatedBy = aggregations }
        }

        byRepo = types.groupBy { it.entity.repo }
        // associateBy keeps the last type when two types share a prefix.
        byUrlPrefix = types.associateBy { CrudUriUtils.uriPrefix(it.entity.repo, it.entity.restPath) }
        // Precedence follows the write order. Search classes go in first with putIfAbsent, so the
        // first type claiming a search keeps it. Key and descriptor classes then overwrite with
        // their first, base type, and entity classes overwrite everything.
        byClass = LinkedHashMap<Class<*>, MetaType<*>>().apply {
            types.forEach { type -> type.searches.forEach { putIfAbsent(it.type, type) } }
            referenced.forEach { (key, list) -> put(key, list.first()) }
            putAll(byEntity)
        }
    }

    override fun by(repo: String, type: String): MetaType<*>? = byUrlPrefix[CrudUriUtils.uriPrefix(repo, type)]

    override fun by(type: Class<*>): MetaType<*>? = byClass[type]

    override fun <E : HasBK<*>> typeOf(obj: HasBK<*>): MetaType<E> = requireType(obj.javaClass)

    override fun <E : HasBK<*>> typeOf(obj: BK<*>): MetaType<E> = requireType(obj.javaClass)

    /**
     * A DefaultSearch is looked up by the entity type it carries rather than by its own class.
     */
    override fun <E : HasBK<*>> typeOf(obj: Search<*>): MetaType<E> =
        requireType(if (obj is DefaultSearch<*>) obj.type else obj.javaClass)

    override fun <E : HasBK<*>> typeOf(clazz: Class<E>): MetaType<E> = requireType(clazz)

    /**
     * The cast is unchecked, so the caller's E has to match the class passed in.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <E : HasBK<*>> requireType(clazz: Class<*>): MetaType<E> =
        by(clazz) as MetaType<E>? ?: throw CrudularException("No MetaType found for $clazz.")

    /**
     * Binds every search class whose type argument is this entity; [primary] (the exposure's
     * custom search) becomes the primary search.
     */
    private fun <E : HasBK<*>> MetaType<E>.withSearches(
        searchEntities: Map<Class<out Search<*>>, Class<*>?>,
        primary: Class<out Search<*>>?,
    ): MetaType<E> {
        // Keeps the search classes bound to this entity, except the type's own search, which is
        // placed first in all.
        val bound = searchEntities.filter { (search, bound) -> bound == entity.type && search != this.search.type }.keys
        @Suppress("UNCHECKED_CAST")
        val others = bound.map { (it as Class<out Search<E>>).toSearch(entity) }
        val all = listOf(search) + others
        // The primary class is used only if it is bound to this entity; otherwise the type's
        // default search remains primary.
        val primarySearch = all.firstOrNull { it.type == primary } ?: search
        return copy(search = primarySearch, searches = all)
    }
}
