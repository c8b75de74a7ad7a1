package de.zenlevio.crudular.api.rest

/**
 * Extension-owned side values keyed by [ExtensionKey]. Core stores and merges the values without
 * interpreting them.
 */
class Extensions(private val values: Map<ExtensionKey<*>, Any>) {

    /**
     * The cast is unchecked; correctness relies on values having been stored under a key of the
     * matching type.
     */
    operator fun <T : Any> get(key: ExtensionKey<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as T?
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Extensions) return false
        return values == other.values
    }

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "Extensions(${values.keys.joinToString { it.name }})"

    /** Values of this instance win per key. */
    internal fun merge(other: Extensions): Extensions = Extensions(other.values + values)
}
