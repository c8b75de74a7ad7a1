// Stand-in for the maker's library de.zenlevio.utils, written from this project's calls.
package de.zenlevio.utils

/** Maps the keys, dropping the entries whose new key is null. */
fun <K, V, R> Map<out K, V>.mapNotNullKeys(transform: (Map.Entry<K, V>) -> R?): Map<R, V> =
    entries.mapNotNull { entry -> transform(entry)?.let { it to entry.value } }.toMap()

/** Maps the values, dropping the entries whose new value is null. */
fun <K, V, R> Map<out K, V>.mapNotNullValues(transform: (Map.Entry<K, V>) -> R?): Map<K, R> =
    entries.mapNotNull { entry -> transform(entry)?.let { entry.key to it } }.toMap()
