package de.zenlevio.crudular.api

/**
 * only very advanced operations should be implemented
 * mostly all operations are possible with simple crud
 */
interface CrudCustomization<E:HasBK<*>>{
    /**
     * Used to match a customization to its entity type; it must be unique across registered
     * customizations.
     */
    val type: Class<E>
}

/**
 * Sorting by implementation class name keeps the order of entries within each group stable, so the
 * error message lists duplicates the same way on every run.
 */
fun <T: CrudCustomization<*>> List<T>.associateUniqueByCustomizationType(): Map<Class<out HasBK<*>>, T> {
    val groups = sortedBy { it.javaClass.canonicalName }.groupBy { it.type }
    groups.forEach { (key, customizations) ->
        if (customizations.size > 1) {
            // Each entity type may have at most one customization; a second one for the same type
            // fails here.
            throw CrudularException("It is not possible to register two listeners for the same type: $key -> $customizations")
        }
    }
    return groups.mapValues { it.value.first() }
}
