/*
 * Builds descriptor metadata by resolving the entity type from the first Descriptor type argument
 * and merging the class's fields, the entity's key and repo table, and the optional CrudDescriptor
 * annotation into a MetaDescriptor. Each descriptor field's column is aligned with its same-named
 * entity field.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudDescriptor
import de.zenlevio.crudular.api.entity.CrudField
import de.zenlevio.crudular.api.meta.MetaDescriptor
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

object MetaDescriptorUtils {

    /**
     * Yields null when the first type argument cannot be resolved or is not a HasBK.
     */
    fun Class<*>.descriptorEntityType(): Class<out HasBK<*>>? =
        resolveTypeArgument(this, Descriptor::class.java, 0, emptyMap())?.rawClass()
            ?.takeIf { HasBK::class.java.isAssignableFrom(it) } as Class<out HasBK<*>>?

    fun <D : Descriptor<*, *>> Class<D>.metaDescriptor(entity: MetaType<*>): MetaDescriptor<D> {
        // A default annotation makes blank type and view fall back to names derived from the repo
        // table; for the table "order" they become "dt_order" and "d_order".
        val crudDescriptor = getAnnotation(CrudDescriptor::class.java) ?: CrudDescriptor()
        val repoTable = entity.entity.repoTable
        return MetaDescriptor(
            type = this,
            fields = MetaModelUtils.toFieldList(this).map { it.withEntityColumn(entity) },
            entityType = entity.entity.type,
            keyFieldNames = entity.key.fields.map { it.property.name }.toSet(),
            udtName = crudDescriptor.type.ifBlank { "dt_$repoTable" },
            viewName = crudDescriptor.view.ifBlank { "d_$repoTable" },
            viewDeclared = crudDescriptor.view.isNotBlank(),
            column = crudDescriptor.column
        )
    }

    // A descriptor field takes the entity's column, unless explicitly declared via @CrudField.repoColumn.
    private fun MetaField.withEntityColumn(entity: MetaType<*>): MetaField {
        // Fields without a same-named entity field keep their own column.
        val entityField = entity.entity.fieldsService[property.name] ?: return this
        // The annotation is looked up on the backing field first, then on the getter.
        val declaredColumn = (property.javaField?.getAnnotation(CrudField::class.java)
            ?: property.javaGetter?.getAnnotation(CrudField::class.java))?.repoColumn.orEmpty().isNotBlank()
        return if (!declaredColumn && entityField.repoColumn != repoColumn) copy(repoColumn = entityField.repoColumn) else this
    }

}
