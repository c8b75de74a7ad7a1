package de.zenlevio.crudular.api

/**
 * Entity which has a unique uuid key in addition to its business key.
 */
interface HasUuidKey<K: BK<out E>, E: HasBK<*>>: HasBK<K> {
    /**
     * internal immutable uuid key.
     */
    fun uuidKey(): UuidKey<E>
}
