package de.zenlevio.crudular.api.rest

/**
 * Identifies one extension's value in [Extensions]; the key is the instance, [name] names it.
 */
class ExtensionKey<T : Any>(val name: String) {
    /**
     * Only toString is overridden, so keys still compare by identity and two keys with the same
     * name stay distinct.
     */
    override fun toString() = "ExtensionKey($name)"
}
