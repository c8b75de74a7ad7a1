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
