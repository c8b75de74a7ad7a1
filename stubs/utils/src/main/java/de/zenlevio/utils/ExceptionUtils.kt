// Stand-in for the maker's library de.zenlevio.utils, written from this project's calls.
package de.zenlevio.utils

/**
 * Iterates a throwable and its causes, stopping at a cause seen before.
 */
class CauseIterator(throwable: Throwable) : Iterator<Throwable> {
    private val seen = HashSet<Throwable>()
    private var current: Throwable? = throwable

    override fun hasNext() = current != null

    override fun next(): Throwable {
        val result = current ?: throw NoSuchElementException()
        seen.add(result)
        current = result.cause?.takeUnless { it in seen }
        return result
    }
}

/** The messages of a throwable and its causes, one per line. */
fun Throwable.exceptionMessages(): String =
    CauseIterator(this).asSequence().mapNotNull { it.message }.distinct().joinToString("\n")
