// Stand-in for the maker's library de.zenlevio.utils, written from this project's calls.
package de.zenlevio.utils

/**
 * Iterates [first], then what [next] gives for each element, until it gives null. [next] is called
 * only when the following element is asked for.
 */
class ChainIterable<T : Any>(private val first: T?, private val next: (T) -> T?) : Iterable<T> {
    override fun iterator(): Iterator<T> = generateSequence(first, next).iterator()
}
