package de.zenlevio.crudular.api.meta

import java.util.Locale

object MetaUtils {
    /**
     * replace all runs of whitespaces, ., _ and - by the separator
     * prefix CamelCased letters with the separator
     * convert to lower case
     * remove unsupported characters
     */
    fun normalize(value: String, separator: String = "_") =
        value.trim()
            .replace(WHITESPACES, separator)
            .replace(CAMEL_SEPARATOR, "${separator}\$1")
            .lowercase(Locale.ROOT)
            .replace(NON_ALLOWED, "")

    private val WHITESPACES = """[\s._-]+""".toRegex()
    /**
     * Skips the first character and capitals following a capital or separator, so a run of
     * capitals stays one word: "MyURL" gives "my_url" and "HTTPServer" gives "httpserver".
     */
    private val CAMEL_SEPARATOR = """(?<!^)(?<![A-Z._-])([A-Z])""".toRegex()
    private val NON_ALLOWED = """[^a-z0-9._-]""".toRegex()
}
