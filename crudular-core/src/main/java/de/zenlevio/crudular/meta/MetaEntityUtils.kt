/*
 * Builds and caches entity metadata from the CrudEntity annotation on a class, and links metadata
 * fields to registered types. crudEntity derives the repository name, REST path and table name,
 * normalizing each attribute that is set and otherwise falling back to a default or to a name
 * derived from the class's simple name. Each result is stored per class in a Caffeine cache.
 * setFieldReferences then sets referencedType on each field of a MetaEntity in place.
 */
package de.zenlevio.crudular.meta

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.entity.SingleTableDiscriminator
import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.meta.MetaUtils
import de.zenlevio.crudular.api.repo.CRUD_REPO_DEFAULT
import de.zenlevio.utils.camelCaseToKebabCase
import de.zenlevio.utils.camelToSnakeCase
import kotlin.reflect.full.primaryConstructor

object MetaEntityUtils {

    /**
     * No size or expiry limit is configured, so each entry stays as long as this object lives.
     */
    val cache: Cache<Class<*>, MetaEntity<*>> = Caffeine.newBuilder().build()

    @Suppress("UNCHECKED_CAST")
    fun <E : HasBK<*>> Class<E>.crudEntity(): MetaEntity<E>? =
        this.getAnnotation(CrudEntity::class.java)?.let { crudEntity ->
            if (this.kotlin.primaryConstructor == null) return null
            // A class without the annotation or without a Kotlin primary constructor returns null
            // before the cache is touched, so it is never cached. Otherwise the entry is built
            // once per class and reused on later calls.
            cache.get(this) {
                // When repo is blank, the shared CRUD_REPO_DEFAULT is used rather than a name
                // derived from the class.
                val repo = crudEntity.repo.takeIf(String::isNotBlank)
                    ?.let { MetaUtils.normalize(it, ".") } ?: CRUD_REPO_DEFAULT
                val restPath = crudEntity.restPath.takeIf(String::isNotBlank)
                    ?.let { MetaUtils.normalize(it, "-") }
                    ?: camelCaseToKebabCase(this.simpleName)
                val repoTable = crudEntity.repoTable.takeIf(String::isNotBlank)
                    ?.let { MetaUtils.normalize(it, "_") }
                    ?: camelToSnakeCase(this.simpleName)
                MetaEntity(
                    type = this,
                    fields = MetaModelUtils.toFieldList(this@crudEntity),
                    restOperations = crudEntity.restOperations,
                    restPath = restPath,
                    repo = repo,
                    repoTable = repoTable,
                    idFieldName = crudEntity.repoIdField,
                    versionFieldName = crudEntity.repoVersionField.takeIf(String::isNotBlank),
                    singleTableDiscriminator = this.getAnnotation(SingleTableDiscriminator::class.java),
                    viewOfType = crudEntity.viewOf.java.takeIf { it != HasBK::class.java },
                    description = crudEntity.description.takeIf(String::isNotBlank)
                )
            } as MetaEntity<E>
        }

    /**
     * Only the first type registered for the field's type (a collection's element type) is used; a
     * field with no match is reset to null.
     */
    fun MetaEntity<*>.setFieldReferences(types: Map<Class<out BK<*>>, List<MetaType<*>>>) = this.fields.forEach { field ->
        @Suppress("UNCHECKED_CAST")
        field.referencedType = types[field.elementType ?: field.type]?.first() as MetaType<out HasBK<*>>?
    }

}
