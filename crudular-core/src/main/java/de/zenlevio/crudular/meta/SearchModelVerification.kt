package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchOr
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.utils.propertiesOrderedByPrimaryConstructor
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField

/**
 * Verification of every [CrudSearchField] / [CrudSearchOr] path against the model.
 *
 * A condition whose path does not resolve is ignored at runtime, so the search over-returns without any
 * error. This check walks each dotted path and reports every segment it cannot follow: a reference is
 * followed by descending into its referenced type, while a back-reference is a collection whose elements
 * can only be addressed one field deep, by a business-key field or a descriptor field.
 */
class SearchModelVerification : CrudModelVerification {
  /**
   * Each declared search class is checked against the type that owns it, so the same class listed
   * on two types is verified twice.
   */
  override fun verify(model: MetaModel): List<Finding> =
    model.types.flatMap { type -> type.searches.flatMap { search -> search.type.searchFindings(type) } }

  private fun Class<*>.searchFindings(type: MetaType<*>): List<Finding> =
    propertiesOrderedByPrimaryConstructor().flatMap { property ->
      property.declaredConditions().mapNotNull { condition ->
        pathFinding(type, this, property, condition)
      }
    }

  /** Both the single and the grouped-OR conditions declared on the property. */
  private fun KProperty<*>.declaredConditions(): List<CrudSearchField> {
    // Properties without a backing Java field yield no conditions and are never checked.
    val field = javaField
    val single = listOfNotNull(field?.getAnnotation(CrudSearchField::class.java))
    // The grouped OR conditions are flattened, so each alternative path is verified on its own.
    val grouped = field?.getAnnotation(CrudSearchOr::class.java)?.value?.toList().orEmpty()
    return single + grouped
  }

  private fun pathFinding(
    type: MetaType<*>,
    searchType: Class<*>,
    property: KProperty<*>,
    condition: CrudSearchField
  ): Finding? {
    // A path without dots yields one segment, so it only has to be a property of the root type.
    val segments = condition.property.split(".")
    var current: MetaType<*> = type
    for ((index, segment) in segments.withIndex()) {
      // Segments are resolved against the type reached so far, so "owner.name" looks up "name" on
      // the owner's referenced type, not on the root.
      val field = current.entity.fieldsService[segment] ?: return finding(
        type, searchType, property, condition,
        "'$segment' is not a property of '${current.entity.type.simpleName}'"
      )
      // Only the last segment needs to exist; intermediate segments must also be navigable, which
      // the checks below enforce.
      if (index == segments.lastIndex) return null
      // A back-reference is a collection, so a non-final segment there cannot descend like a
      // reference; the rest of the path is checked against the element type instead.
      if (field.isBackRef) return elementFinding(type, searchType, property, condition, field, segments.drop(index + 1))
      current = field.referencedType ?: return finding(
        type, searchType, property, condition,
        "'$segment' is not a resolvable reference on '${current.entity.type.simpleName}', so the path cannot descend"
      )
    }
    return null
  }

  /**
   * The elements of a collection can only be addressed one field deep: the last segment must be a
   * business-key field or a descriptor field of the element type - otherwise the predicate would
   * silently contribute nothing.
   */
  private fun elementFinding(
    type: MetaType<*>,
    searchType: Class<*>,
    property: KProperty<*>,
    condition: CrudSearchField,
    collection: MetaField,
    tail: List<String>
  ): Finding? {
    val element = collection.referencedType ?: return finding(
      type, searchType, property, condition,
      "'${collection.property.name}' holds no known descriptor, so its elements cannot be addressed"
    )
    // For "orders.customer.name" the tail is ["customer", "name"], which is rejected because it
    // goes two fields deep.
    if (tail.size > 1) return finding(
      type, searchType, property, condition,
      "'${collection.property.name}' is a collection, whose elements can only be addressed one field deep"
    )
    val segment = tail.single()
    // The business key is tried first; the descriptor is consulted only when the key lacks the
    // field, and a missing descriptor counts as no match.
    val bkField = element.key.fieldsService[segment]
    if (bkField == null) {
      val descriptorField = element.descriptor?.fieldsService?.get(segment)
      if (descriptorField == null) return finding(
        type, searchType, property, condition,
        "'$segment' is neither a business-key field nor a descriptive field of the descriptor of '${element.entity.type.simpleName}'"
      )
    }
    return null
  }

  private fun finding(
    type: MetaType<*>,
    searchType: Class<*>,
    property: KProperty<*>,
    condition: CrudSearchField,
    cause: String
  ): Finding = Finding(
    "Search condition '${searchType.simpleName}.${property.name}' binds to '${condition.property}' " +
      "of '${type.entity.type.simpleName}', but $cause. The condition is ignored at runtime, so the search " +
      "over-returns."
  )
}
