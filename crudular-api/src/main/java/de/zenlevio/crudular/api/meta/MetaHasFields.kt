package de.zenlevio.crudular.api.meta

/**
 * Common view on the meta models that consist of fields: entities, keys and descriptors.
 */
sealed interface MetaHasFields<T> : Creatable<T> {
    /**
     * Lookup maps on implementors are keyed by REST name, repository column and property name
     * respectively.
     */
    val type: Class<T>
    val fields: List<MetaField>
    val relFields: List<MetaField>
    val nestedFields: List<MetaField>
    val fieldsRest: Map<String, MetaField>
    val fieldsRepo: Map<String, MetaField>
    val fieldsService: Map<String, MetaField>
}
