package de.zenlevio.crudular.api.rest

/**
 * The builder half of an extension: accumulates the extension's value in its DSL block until [build].
 */
interface ExtensionBuilder<V : Any> {
    /**
     * Called once the DSL block has run; the result becomes the value stored under the extension's
     * key.
     */
    fun build(): V
}
