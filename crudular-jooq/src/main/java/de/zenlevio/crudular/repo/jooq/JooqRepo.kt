/*
 * Implements create, read, search, update and delete for entities described by a MetaType,
 * building SQL with a jOOQ DSLContext. Reads go through a Selection built from the type, the
 * expand and the table alias, which supplies the select query and conditions and maps fetched
 * records to results. Writes change the entity's own row first and then its back-reference lists,
 * which are keyed by the owner's id. Create and update return the row as read back with the same
 * expand, and all queries of one instance share its aliases and id sequence name.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.CrudRepoException
import de.zenlevio.crudular.api.repo.CrudRepoRequestException
import de.zenlevio.crudular.api.repo.RepoSpecific
import de.zenlevio.crudular.data.FieldPatchUtils
import de.zenlevio.crudular.repo.RepoValueMappers
import de.zenlevio.crudular.repo.jooq.internal.Selection
import de.zenlevio.crudular.repo.jooq.internal.any
import de.zenlevio.crudular.repo.jooq.internal.bkCondition
import de.zenlevio.crudular.repo.jooq.internal.dbMeta
import de.zenlevio.crudular.repo.jooq.internal.insertReturningId
import de.zenlevio.crudular.repo.jooq.internal.keySelect
import de.zenlevio.crudular.repo.jooq.internal.orderBy
import de.zenlevio.crudular.repo.jooq.internal.pivotCondition
import de.zenlevio.crudular.repo.jooq.internal.searchConditions
import de.zenlevio.crudular.repo.jooq.internal.searchFrom
import de.zenlevio.crudular.repo.jooq.internal.selectQuery
import de.zenlevio.crudular.repo.jooq.internal.toReadResult
import de.zenlevio.crudular.repo.jooq.internal.toReadResultList
import de.zenlevio.crudular.repo.jooq.internal.translatingReferenceMiss
import de.zenlevio.crudular.repo.jooq.internal.updateByKey
import de.zenlevio.crudular.repo.jooq.internal.writeBackRef
import de.zenlevio.crudular.repo.jooq.internal.writableBackRef

import org.jooq.DSLContext
import org.jooq.SQLDialect
import org.jooq.impl.DSL

/**
 * [RepoSpecific] auf Basis von jOOQ.
 */
public class JooqRepo(
    public val mappers: RepoValueMappers = RepoValueMappers(CommonMappers.COMMON_MAPPERS),
    private val dsl: DSLContext = DSL.using(SQLDialect.POSTGRES),
    private val tableAlias: String = "_t",
    private val keyAlias: String = "_k",
    private val pivotAlias: String = "_p",
    private val idSequenceName: String = "crud_id_seq",
    public val optimisticLocking: Boolean = false,
) : RepoSpecific {

    /**
     * The insert yields the new row id, and the lambda lets translatingReferenceMiss read each
     * field's value from the entity. The back-reference lists need that id, so they can only be
     * written afterwards.
     */
    override fun <E : HasBK<K>, K : BK<*>> create(type: MetaType<E>, entity: E, expand: Expand): ReadResult<E, K> {
        val entityMeta = type.dbMeta()
        val id = entityMeta.translatingReferenceMiss({ field -> field.value(entity) }) {
            dsl.insertReturningId(entityMeta, entity, idSequenceName, keyAlias)
        }
        // Nicht-leere BackRef-Listen nach dem Insert schreiben.
        type.entity.descriptorListFields
            .forEach { field ->
                val items = field.value(entity) as? Collection<*>
                // A null list or a value that is not a Collection becomes null through the safe
                // cast and is skipped, just like an empty list.
                if (!items.isNullOrEmpty())
                    dsl.writeBackRef(type, field, id, items, keyAlias, idSequenceName)
            }
        // The row is read back by its generated id, not by key, so a missing row here is raised as
        // a CrudRepoException rather than returned as null.
        return readById(type, id, expand)
            ?: throw CrudRepoException("Could not read back the created '${type.entity.type.simpleName}' (id=$id).")
    }

    /**
     * fetchOne gives null when no row matches the business key, so an unknown key returns null.
     */
    override fun <E : HasBK<K>, K : BK<*>> read(type: MetaType<E>, key: K, expand: Expand): ReadResult<E, K>? {
        @Suppress("UNCHECKED_CAST")
        val selection = Selection.of(type as MetaType<HasBK<*>>, expand, tableAlias)
        return selection.selectQuery(dsl).where(selection.bkCondition(dsl, key, keyAlias)).fetchOne()
            ?.toReadResult(selection)
    }

    /**
     * Builds the same selection as read but filters on the subject's id column; only create uses
     * it.
     */
    private fun <E : HasBK<K>, K : BK<*>> readById(type: MetaType<E>, id: Long, expand: Expand): ReadResult<E, K>? {
        @Suppress("UNCHECKED_CAST")
        val selection = Selection.of(type as MetaType<HasBK<*>>, expand, tableAlias)
        return selection.selectQuery(dsl).where(selection.subject.idField.eq(id)).fetchOne()?.toReadResult(selection)
    }

    /**
     * Criteria conditions and pivot conditions are ANDed together, sorted by the search's order
     * and cut to maxSize rows before mapping.
     */
    override fun <E : HasBK<K>, K : BK<*>, S : Search<E>> search(type: MetaType<E>, search: S, expand: Expand): ReadResultList<E, K> {
        @Suppress("UNCHECKED_CAST")
        val selection = Selection.of(type as MetaType<HasBK<*>>, expand, tableAlias).forSearch(search)
        val criteriaConds = selection.searchConditions(search, mappers, dsl, keyAlias)
        val crossConds = selection.pivotCondition(search, pivotAlias)
        val conds = criteriaConds + crossConds
        val raw = selection.searchFrom(dsl, search, keyAlias, pivotAlias)
            .where(DSL.and(conds)).orderBy(selection.orderBy(search))
            .limit(search.maxSize())
            .fetch()
        return raw.toReadResultList(selection, search)
    }

    override fun <E : HasBK<K>, K : BK<*>> update(type: MetaType<E>, key: K, patches: FieldPatches<E>, expand: Expand): ReadResult<E, K>? {
        // An empty patch set writes nothing and simply returns the current row.
        if (patches.isEmpty()) return read(type, key, expand)
        // Patches in BackRef-Listen und flache Spalten aufteilen.
        val (backrefPatches, flatPatches) = patches.partition { patch ->
            type.entity.fieldsService[patch.property.name]?.isBackRef == true
        }
        // Every back-reference patch goes through writableBackRef before any row is changed.
        backrefPatches.forEach { patch ->
            writableBackRef(type, type.entity.fieldsService.getValue(patch.property.name))
        }
        if (flatPatches.isNotEmpty()) {
            // expectedVersion is non-null only if optimistic locking is on, the entity has a
            // version field and a flat patch targets it. For example, a version patch of 3 passes
            // 3 to updateByKey.
            val entityMeta = type.dbMeta()
            // With optimistic locking, a patch of the version property names the version the
            // client last read.
            val expectedVersion = if (!optimisticLocking) null else entityMeta.versionField
                ?.let { type.entity.fieldsRepo[it] }
                ?.let { version -> flatPatches.firstOrNull { it.property.name == version.property.name }?.value }
            // Here the lambda gives translatingReferenceMiss the patched value of a field, looked
            // up by property name, or null if that field is not patched.
            val rowsChanged = entityMeta.translatingReferenceMiss({ field ->
                flatPatches.firstOrNull { it.property.name == field.property.name }?.value
            }) {
                dsl.updateByKey(entityMeta, FieldPatches(flatPatches.toSet()), key, keyAlias, expectedVersion)
            }
            // Zero rows means the key matched nothing, so null is returned before any
            // back-reference list is written; a row that is there has a newer version.
            if (rowsChanged == 0) {
                @Suppress("UNCHECKED_CAST")
                if (expectedVersion != null && dsl.keySelect(type as MetaType<HasBK<*>>, key, keyAlias).fetchOne() != null) {
                    throw CrudRepoRequestException("'${type.entity.type.simpleName}' $key was changed since version $expectedVersion.")
                }
                return null
            }
        }
        // BackRef-Listen nach dem flachen Update schreiben; nicht gepatchte Listen bleiben unverändert.
        if (backrefPatches.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val ownerId = dsl.keySelect(type as MetaType<HasBK<*>>, key, keyAlias).fetchOne()?.value1() ?: return null
            backrefPatches.forEach { patch ->
                val field = type.entity.fieldsService.getValue(patch.property.name)
                // A null or non-collection patch value is written as an empty list.
                val items = patch.value as? Collection<*> ?: emptyList<Any>()
                dsl.writeBackRef(type, field, ownerId, items, keyAlias, idSequenceName)
            }
        }
        // The key for the read-back is derived from the old key and all patches through
        // FieldPatchUtils.
        return read(type, with(FieldPatchUtils) { key.set(patches) }, expand)
    }

    /**
     * Deletes the rows whose id is compared through the any helper with the key subquery. It
     * returns the affected row count, which is 0 when the key matches nothing.
     */
    override fun <E : HasBK<K>, K : BK<*>> delete(type: MetaType<E>, key: K): Int {
        val entityMeta = type.dbMeta()
        @Suppress("UNCHECKED_CAST")
        val keySelect = dsl.keySelect(type as MetaType<HasBK<*>>, key, keyAlias)
        return dsl.deleteFrom(entityMeta.table)
            .where(entityMeta.table.field(entityMeta.idField)!!.any().eq(keySelect))
            .execute()
    }
}
