/*
 * Derives and caches field metadata for each property from an optional CrudField annotation.
 * crudField looks for the annotation on the backing field, or on the getter if there is no field.
 * When no annotation is found it uses a default CrudField. Blank REST names fall back to the
 * property name, and crudColumn works out the column name.
 */
package de.zenlevio.crudular.meta

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.entity.CrudField
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.utils.camelToSnakeCase
import de.zenlevio.utils.toClass
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

object MetaFieldUtils {
    /**
     * Each property's MetaField is computed on first request and kept with no size or expiry
     * limit.
     */
    val cache: Cache<KProperty<*>, MetaField> = Caffeine.newBuilder().build()

    fun KProperty<*>.crudField(): MetaField =
        cache.get(this) {
            // When a backing field exists, the getter's annotations are never consulted. A
            // property with neither a field nor a getter throws CrudularException.
            val annotatedElement = this.javaField ?: this.javaGetter
            ?: throw CrudularException("No annotated element found for $this")
            val crudField = annotatedElement.getAnnotation(CrudField::class.java) ?: CrudField()
            val restField = crudField.restField.ifBlank { name }
            val repoColumn = crudColumn(this, crudField)
            MetaField(
                property = this@crudField,
                restOperations = crudField.restOperations,
                restField = restField,
                repoColumn = repoColumn,
                dbManaged = crudField.dbManaged,
                description = crudField.description.takeIf(String::isNotBlank)
            )
        }

    private fun crudColumn(property: KProperty<*>, crudField: CrudField): String {
        crudField.repoColumn.takeIf(String::isNotBlank)?.let { return it }
        // A property whose return type is assignable to BK gets "_id" appended to its snake-case
        // name.
        return camelToSnakeCase(property.name) + if (BK::class.java.isAssignableFrom(property.returnType.toClass())) "_id" else ""
    }
}
