// Stand-in for the maker's library de.zenlevio.utils, written from this project's calls.
package de.zenlevio.utils

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private val CAMEL_HUMP = "(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])".toRegex()

/** `someName` and `SomeName` give `some_name`. */
fun camelToSnakeCase(name: String): String = name.split(CAMEL_HUMP).joinToString("_") { it.lowercase() }

/** `someName` and `SomeName` give `some-name`. */
fun camelCaseToKebabCase(name: String): String = name.split(CAMEL_HUMP).joinToString("-") { it.lowercase() }

/** The dotted alias path of [name] below [path]; no path gives the name alone. */
fun prefix(path: String?, separator: String, name: String): String =
    if (path.isNullOrEmpty()) name else "$path$separator$name"

/** Percent-encodes a URL segment or query value, a space as `%20`. */
fun String.encodeUrl(): String = URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")

fun String.decodeUrl(): String = URLDecoder.decode(this, StandardCharsets.UTF_8)
