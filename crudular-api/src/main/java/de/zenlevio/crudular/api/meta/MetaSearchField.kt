/*
 * Describes one searchable property: its entity field, condition, negation, path, OR alternatives
 * and REST exposure.
 */
package de.zenlevio.crudular.api.meta

import de.zenlevio.crudular.api.entity.CrudSearchType
import kotlin.reflect.KProperty

data class MetaSearchField(
    val entityField: String,
    val type: Class<*>,
    val property: KProperty<*>,
    val condition: CrudSearchType,
    val not: Boolean,
    val path: List<String> = emptyList(),
    val or: List<MetaSearchField> = emptyList(),
    val description: String? = null,
    /** As the annotation declares it, before an exposure narrows [rest]. */
    val declaredRest: Boolean = true,
    val rest: Boolean = declaredRest
) {
    /**
     * Set after construction; as a body property it takes no part in equals, hashCode or copy.
     */
    var referencedType: MetaType<*>? = null
}
