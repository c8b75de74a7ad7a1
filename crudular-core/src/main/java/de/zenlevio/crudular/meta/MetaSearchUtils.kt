/*
 * Builds the search description for an entity from a Search class. Its properties are walked in
 * primary-constructor order, and properties declared on the Search base type are skipped. The
 * CrudSearchField and CrudSearchOr annotations on each property's backing field become
 * MetaSearchField entries, checked against the entity's field names. setFieldReferences links each
 * field and its or-alternatives to a registered MetaType, so it can only run once the type map is
 * complete.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchOr
import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaSearch
import de.zenlevio.crudular.api.meta.MetaSearchField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.logging.logFactory
import de.zenlevio.utils.propertiesOrderedByPrimaryConstructor
import de.zenlevio.utils.toClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

object MetaSearchUtils {
    val log by logFactory()

    fun <E : HasBK<*>> Class<out Search<out E>>.toSearch(entity: MetaEntity<E>): MetaSearch<E> {
        @Suppress("UNCHECKED_CAST")
        return MetaSearch(this as Class<out Search<E>>, toSearchFieldList(this, entity.fields))
    }

    private fun toSearchFieldList(type: Class<*>, fields: List<MetaField>): List<MetaSearchField> {
        // If two entity fields share a property name, the later one wins in this lookup.
        val entityFieldsByName = fields.associateBy { it.property.name }
        return type.propertiesOrderedByPrimaryConstructor().mapNotNull {
            toSearchField(it, entityFieldsByName)
        }
    }

    // Properties declared by the Search base type itself are never search fields
    val searchBaseFields = Search::class.memberProperties.associateBy { it.name }

    fun toSearchField(property: KProperty<*>, entityFieldsByName: Map<String, MetaField>): MetaSearchField? {
        if (searchBaseFields.containsKey(property.name)) return null
        // Each CrudSearchOr entry is validated like a single CrudSearchField, and entries naming
        // unknown entity fields are dropped rather than failing.
        val orFields = property.javaField?.getAnnotation(CrudSearchOr::class.java)?.value?.mapNotNull {
            toSearchField(it, property, entityFieldsByName.keys)
        } ?: emptyList()
        val crudField = property.javaField?.getAnnotation(CrudSearchField::class.java)?.let {
            toSearchField(it, property, entityFieldsByName.keys)
        }
        // With a CrudSearchField present, it is the primary field and all valid or-entries become
        // its alternatives. Without one, the first valid or-entry is primary, so three valid
        // entries A, B, C yield A with or = [B, C]. With no valid entries, the property is not a
        // search field at all.
        return when {
            crudField != null -> crudField.copy(or = orFields)
            orFields.size == 1 -> orFields.first()
            orFields.size > 1 -> orFields.first().copy(or = orFields.drop(1))
            else -> null
        }
    }

    private fun toSearchField(crudField: CrudSearchField, property: KProperty<*>, entityFieldNames: Set<String>): MetaSearchField? {
        // For a dotted path such as "customer.name", only "customer" is checked against the
        // entity's fields, and "name" is not validated here.
        val path = crudField.property.split(".")
        val prop = path.first()
        if (!entityFieldNames.contains(prop)) {
            log.warn { "No such property '${crudField.property}' referenced in '${property.javaField?.declaringClass}'" }
            return null
        }
        return MetaSearchField(
            entityField = prop,
            type = property.returnType.toClass(),
            property = property,
            condition = crudField.condition,
            not = crudField.not,
            path = path,
            description = crudField.description.takeIf { it.isNotBlank() },
            declaredRest = crudField.rest)
    }

    fun MetaSearch<*>.setFieldReferences(types: Map<Class<out BK<*>>, List<MetaType<*>>>) {
        fields.forEach { field ->
            field.referencedType = types[field.type]?.first()
            field.or.forEach {
                it.referencedType = types[it.type]?.first()
            }
        }
    }
}
