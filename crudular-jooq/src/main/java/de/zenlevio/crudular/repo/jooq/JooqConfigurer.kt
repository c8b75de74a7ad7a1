/*
 * Builds and caches the jOOQ metadata each MetaType needs from a generated schema. It indexes the
 * schema's tables and UDTs by name once, at construction. toBinding gives a JooqBinding the
 * create, update and delete listeners for the entity type, plus a closure that builds the metadata
 * only when first used. Building it matches repo columns to table fields and throws
 * CrudRepoException when a table or a required column is missing. It also picks read and write
 * mappers, search fields and the descriptor layout, which comes from a view or the base table as
 * either one composite UDT column or flat columns.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaDescriptor
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.api.repo.RepoBinding
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.repo.CrudRepositoryListeners
import de.zenlevio.crudular.repo.RepoValueMappers
import de.zenlevio.crudular.repo.RepositoryConfigurer
import de.zenlevio.crudular.repo.jooq.internal.DescriptorAttribute
import de.zenlevio.crudular.repo.jooq.internal.fieldAttributes
import de.zenlevio.crudular.repo.jooq.internal.keyAttributes

import java.util.concurrent.ConcurrentHashMap

import org.jooq.Field
import org.jooq.Schema
import org.jooq.Table
import org.jooq.UDT
import org.jooq.impl.DSL

class JooqConfigurer(
    override val repo: String,
    private val jooqRepo: JooqRepo,
    private val repositoryListeners: CrudRepositoryListeners,
    jooqSchema: Schema,
    /** Alias the entity table is qualified with, so single-segment search paths can address repo columns. */
    private val tableAlias: String = "_t",
) : RepositoryConfigurer {

    /**
     * Indexed by unqualified name; if two tables share a name, associateBy keeps the last one.
     */
    private val dbTables = jooqSchema.tables.associateBy { it.name }
    private val dbUdts = jooqSchema.udTs.associateBy { it.name }
    private val mappers: RepoValueMappers = jooqRepo.mappers

    /**
     * Per-type cache. Kotlin's getOrPut on a ConcurrentMap may run the builder twice under
     * contention, but only one result is stored.
     */
    private val metaData = ConcurrentHashMap<MetaType<*>, JooqMetaData>()

    /**
     * resolveDbMeta is a lambda, so a missing table or column is reported when the binding first
     * asks for metadata, not when the binding is created.
     */
    override fun toBinding(type: MetaType<*>): RepoBinding = JooqBinding(
        repository = jooqRepo,
        afterCreateListener = repositoryListeners.findListener(repositoryListeners.create, type.entity.type),
        afterUpdateListener = repositoryListeners.findListener(repositoryListeners.update, type.entity.type),
        beforeDeleteListener = repositoryListeners.findListener(repositoryListeners.delete, type.entity.type),
        resolveDbMeta = { metaData(type) },
    )

    private fun metaData(type: MetaType<*>): JooqMetaData = metaData.getOrPut(type) {
        val table = type.dbTable()
        val dbFields = table.fields().associateBy { it.name }
        // Key columns are matched separately below, so a missing key column also throws, even if
        // entityColumns accepted the table.
        val entityFields = entityColumns(type, dbFields, table)
        // The cast is unchecked and only widens the generic type for JooqMetaData; nothing is
        // checked at runtime here.
        JooqMetaData(
            type = type as MetaType<HasBK<*>>,
            table = table,
            fields = entityFields,
            keyFields = type.key.fieldsRepo.keys.matchColumns(dbFields, table),
            readMappers = resolveMappers(type, entityFields) { meta, dbField ->
                mappers.readMappers(dbField.type, meta.type)
            },
            writeMappers = resolveMappers(type, entityFields) { meta, dbField ->
                mappers.writeMappers(meta.type, dbField.type)
            },
            searchFields = searchFields(type, dbFields),
            descriptorData = descriptorData(type, table),
            descriptorCells = descriptorCells(type),
        )
    }

    /**
     * Read mappers for each descriptor cell field (key fields in order, then descriptive fields
     * decomposed into their attributes). The UDT's field types are used for resolving mappers,
     * falling back to the field's own type where the UDT has no field at that position.
     */
    private fun descriptorCells(type: MetaType<*>): List<JooqDescriptorCell> {
        // A missing descriptor spec, UDT or UDT field list yields no cells rather than an error.
        val spec = type.descriptor ?: return emptyList()
        val udt = descriptorUdt(type) ?: return emptyList()
        val udtFields = udt.fields() ?: return emptyList()

        // Key attributes first, then descriptive attributes, so that each cell's index lines up
        // with the UDT field at the same position.
        val cellFields: List<MetaField> = buildList {
            type.key.keyAttributes().forEach { add(it.field) }
            spec.descriptiveFields.forEach { field -> field.fieldAttributes().forEach { add(it.field) } }
        }

        // Example: with three UDT fields and four cell fields, the fourth cell resolves mappers
        // from its own type to itself.
        return cellFields.mapIndexed { index, keyField ->
            val dbType = udtFields.getOrNull(index)?.type ?: keyField.type
            JooqDescriptorCell(field = keyField, mappers = mappers.readMappers(dbType, keyField.type))
        }
    }

    /**
     * Resolves the descriptor UDT for this type: the first known UDT named along its
     * [MetaType.viewOf] chain.
     */
    private fun descriptorUdt(type: MetaType<*>): UDT<*>? {
        // Names are tried in chain order, so the type's own UDT wins over the UDT of a type it
        // views.
        return descriptorUdtNames(type)
            .firstNotNullOfOrNull { dbUdts[it] }
    }

    /**
     * All descriptor UDT names reachable from this type's [MetaType.viewOf] chain, starting with
     * the type itself.
     */
    private fun descriptorUdtNames(type: MetaType<*>): List<String> {
        val names = mutableListOf<String>()
        var current: MetaType<*>? = type
        val visited = hashSetOf<MetaType<*>>()
        // The visited set ends the walk on a cycle; for A viewOf B viewOf A, only A and B are
        // examined.
        while (current != null && visited.add(current)) {
            // A type without a descriptor or UDT name adds nothing, but the walk still continues
            // to its viewOf.
            current.descriptor?.udtName?.let(names::add)
            current = current.viewOf
        }
        return names
    }

    /**
     * The descriptor is read from its view if the schema has one, otherwise from the entity table,
     * either as a single composite column or as flat key and descriptive columns.
     */
    private fun descriptorData(type: MetaType<*>, table: Table<*>): JooqDescriptorData? {
        val spec = type.descriptor ?: return null
        val dbView = dbTables[spec.viewName]
        val source = dbView ?: table
        val sourceFields = source.fields().associateBy { it.name }
        // A view without the entity id column disables descriptor data entirely; it does not fall
        // back to the base table.
        if (dbView != null && type.entity.idFieldName !in sourceFields) return null
        // An explicitly named column forces the composite layout, and if that column is absent
        // there is no descriptor data.
        if (spec.column.isNotBlank()) {
            val column = sourceFields[spec.column] ?: return null
            // The ownRow flag is true only when the descriptor is read from the entity table
            // itself.
            return compositeDescriptorData(spec, source, dbView == null, column)
        }

        // The flat layout is tried first; only if some key or descriptive column is missing is a
        // single UDT-typed column searched for.
        flatDescriptorData(type, spec, source, dbView == null, sourceFields)?.let { return it }
        return udtColumn(type, sourceFields)?.let { compositeDescriptorData(spec, source, dbView == null, it) }
    }

    /** The single column whose type name matches one of the descriptor UDT names, ignoring case. */
    private fun udtColumn(type: MetaType<*>, sourceFields: Map<String, Field<*>>): Field<*>? {
        // singleOrNull returns null when zero or several columns match, so an ambiguous match
        // gives no descriptor.
        val names = descriptorUdtNames(type)
        return sourceFields.values.singleOrNull { field ->
            names.any { it.equals(field.dataType.typeName.substringAfterLast('.'), true) }
        }
    }

    /**
     * The composite layout carries no key, descriptive or mapper maps; every value comes from the
     * single UDT column.
     */
    private fun compositeDescriptorData(
        descriptor: MetaDescriptor<*>,
        source: Table<*>,
        ownRow: Boolean,
        udtColumn: Field<*>,
    ): JooqDescriptorData =
        JooqDescriptorData(descriptor, source, ownRow, emptyMap(), emptyMap(), emptyMap(), udtColumn)

    private fun flatDescriptorData(
        type: MetaType<*>,
        spec: MetaDescriptor<*>,
        source: Table<*>,
        ownsBaseTable: Boolean,
        sourceFields: Map<String, Field<*>>,
    ): JooqDescriptorData? {
        // The return inside the inline associateWith exits flatDescriptorData, so one missing key
        // column abandons the flat layout.
        val keyFields = type.key.fieldsRepo.keys.associateWith { sourceFields[it] ?: return null }
        val descriptiveColumns = spec.descriptiveFields.associate { field ->
            field.property.name to descriptiveColumnsOf(field)
        }
        // The same early return applies to descriptive columns: all of them must exist in the
        // source.
        val descriptiveFields = descriptiveColumns.values.flatten()
            .associate { (column) -> column to (sourceFields[column] ?: return null) }
        val descriptiveColumnNames = descriptiveColumns.mapValues { (_, columns) -> columns.map { it.name } }
        val descriptiveAttributeFields = descriptiveColumns.values.flatten().associate { it.name to it.field }
        // The mapper map takes non-reference key columns and descriptive columns that have
        // non-empty read mappers; toMap keeps the later entry if a column name repeats.
        return JooqDescriptorData(spec, source, ownsBaseTable, keyFields, descriptiveFields,
            (type.key.fieldsRepo.mapNotNull { (column, field) -> field.takeIf { field.referencedType == null }?.let {
                // getValue cannot fail here, because the lookup above already found every key
                // column.
                column to mappers.readMappers(keyFields.getValue(column).type, it.type)
            }.takeIf { it?.second?.isNotEmpty() == true } } +
            descriptiveColumns.values.flatten().mapNotNull { (column, field) ->
                mappers.readMappers(descriptiveFields.getValue(column).type, field.type)
                    .takeIf { it.isNotEmpty() }?.let { column to it }
            }).toMap(), null, descriptiveColumnNames, descriptiveAttributeFields)
    }

    /**
     * Business-key and descriptor fields expand into their attribute columns; any other field maps
     * to its single repo column.
     */
    private fun descriptiveColumnsOf(field: MetaField): List<DescriptorAttribute> =
        if (field.isBk || field.isDescriptor) field.fieldAttributes() else listOf(DescriptorAttribute(field.repoColumn, field))

    /** Search path (entity property chain) → the jOOQ field it addresses. */
    private fun searchFields(type: MetaType<*>, dbFields: Map<String, Field<*>>): Map<String, Field<*>> =
        type.searches.flatMap { it.fields }
            .flatMap { searchDbFields(type, it, dbFields) }
            .toMap()

    private fun searchDbFields(
        type: MetaType<*>,
        searchField: MetaSearchField,
        dbFields: Map<String, Field<*>>,
    ): List<Pair<String, Field<*>>> = buildList {
        // Each entry is keyed by the dotted path. Unresolvable fields are skipped silently, and
        // "or" alternatives are added recursively after their parent.
        searchDbField(type, searchField, dbFields)?.let { add(searchField.path.joinToString(".") to it) }
        searchField.or.forEach { addAll(searchDbFields(type, it, dbFields)) }
    }

    private fun searchDbField(
        type: MetaType<*>,
        searchField: MetaSearchField,
        dbFields: Map<String, Field<*>>,
    ): Field<*>? {
        val path = searchField.path
        // A single-segment path resolves through entityField and is qualified with tableAlias; the
        // column must exist in the entity table so that its data type is known.
        if (path.size <= 1) {
            val repoColumn = type.entity.fieldsService[searchField.entityField]?.repoColumn ?: return null
            return DSL.field(DSL.name(tableAlias, repoColumn), dbFields[repoColumn]?.dataType ?: return null)
        }
        // A dotted path addresses a joined type: its owner is found by walking the reference-join
        // properties from this type, and the column is qualified with the dotted path prefix.
        var tableType: MetaType<*>? = type
        // Example: for path [a, b, c], a must be a reference join on this type to T1, and b a
        // reference join on T1 to T2; column c is then taken from T2's table and named as "a.b"
        // plus that column.
        path.dropLast(1).forEach { property ->
            tableType = tableType?.entity?.fieldsService?.get(property)
                ?.takeIf { it.isReferenceJoin }?.referencedType
                ?: return null
        }
        val targetType = tableType ?: return null
        val repoColumn = targetType.entity.fieldsService[path.last()]?.repoColumn ?: return null
        // The joined type's table must be in the schema and must have the column; otherwise no
        // search field is produced.
        val joinedTable = dbTables[targetType.entity.repoTable] ?: return null
        val dataType = (joinedTable.field(repoColumn) ?: return null).dataType
        return DSL.field(DSL.name(path.dropLast(1).joinToString("."), repoColumn), dataType)
    }

    private fun resolveMappers(
        type: MetaType<*>,
        entityFields: Map<String, Field<*>>,
        select: (MetaField, Field<*>) -> List<RepoValueMapper<*, *>>,
    ): Map<String, List<RepoValueMapper<*, *>>> =
        entityFields.mapNotNull { (column, dbField) ->
            val meta = type.entity.fieldsRepo.getValue(column)
            // Reference fields never get value mappers.
            if (meta.referencedType != null) return@mapNotNull null
            // Columns whose mapper list is empty are left out, so a missing key means no
            // conversion is needed.
            select(meta, dbField).takeIf { it.isNotEmpty() }?.let { column to it }
        }.toMap()

    private fun entityColumns(type: MetaType<*>, dbFields: Map<String, Field<*>>, table: Table<*>): Map<String, Field<*>> {
        // Back-reference columns are optional and kept only if the table has them; all other repo
        // columns must exist.
        val (aggregates, own) = type.entity.fieldsRepo.entries.partition { it.value.isBackRef }
        return own.map { it.key }.toSet().matchColumns(dbFields, table) +
            aggregates.mapNotNull { (column, _) -> dbFields[column]?.let { column to it } }
    }

    /**
     * Throws at the first column, in set iteration order, that the table lacks.
     */
    private fun Set<String>.matchColumns(dbFields: Map<String, Field<*>>, table: Table<*>): Map<String, Field<*>> =
        associateWith { column -> dbFields[column] ?: throw CrudRepoException(
            "No column '$column' found in table '${table.name}'. " +
                "Consider running the jooq codegen again, or extend your DB schema",
        ) }

    /**
     * Tables are looked up by the entity's repoTable name only.
     */
    private fun MetaType<*>.dbTable(): Table<*> =
        dbTables[entity.repoTable] ?: throw CrudRepoException(
            "No table metadata found for '${entity.repoTable}'. " +
                "Consider running the jooq codegen again, or extend your DB schema",
        )
}
