/*
 * Declares a type exposing the same business key type as entity E.
 */
package de.zenlevio.crudular.api

interface Descriptor<E: HasBK<out K>, K: BK<*>>: HasBK<K> {
}
