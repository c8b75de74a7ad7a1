package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.meta.MetaUtils
import de.zenlevio.utils.decodeUrl
import de.zenlevio.utils.encodeUrl
import java.net.URI

/**
 * REST URI which is part of a [HREF] or [RestMarks].
 *
 * This allows to compose, deconstruct and use CrudURIs.
 *
 * Preferred form with URI scheme: `crudular://$repo/$type[/$keyParts...][?$params<name=value>...]`
 * Or a path: `/$repo/$type[/$keyParts...]`
 *
 * Limitations:
 * - [keyParts] must not contain a '/'
 */
data class CrudUri(
    val repo: String, val type: String, val keyParts: List<String> = emptyList(), val params: Map<String, String> = emptyMap(),
) {
    /**
     * URI with scheme to denote the crudular space, otherwise using the path
     */
    fun toURI(): URI {
        return URI("$URI_SCHEME://${repo}${toPath()}")
    }

    /**
     * Path without [repo] segment.
     */
    fun toPath(): String {
        // With no key parts, encodeSegments gives "", leaving "/type/"; the suffix removal gives
        // "/type".
        val path = "/${type}/${keyParts.encodeSegments()}".removeSuffix("/")
        val query = if (params.isNotEmpty()) "?${params.toQueryString()}" else ""
        return "$path${query}"
    }

    fun toPath(prefix: String): String {
        // Strips one trailing '/' from the prefix, so "/api/" and "/api" both give
        // "/api/repo/type...".
        return "${prefix.removeSuffix("/")}/${repo}${toPath()}"
    }

    /**
     * If this URI has the key parts or not
     */
    fun isTypeUri(): Boolean = keyParts.isEmpty()


    companion object {

        fun of(repo: String, type: String, keyParts: List<String> = emptyList(), queryMap: Map<String, String> = emptyMap()): CrudUri {
            return CrudUri(MetaUtils.normalize(repo, "."), MetaUtils.normalize(type, "-"), keyParts, queryMap)
        }

        /**
         * Decomposes [uri] into its components.
         */
        fun of(uri: URI): CrudUri {
            // A null scheme is accepted, so a scheme-less URI is only checked for its host.
            if (uri.scheme != null && uri.scheme != URI_SCHEME) {
                throw CrudularException("Scheme must be $URI_SCHEME but was ${uri.scheme}")
            }
            val repo = uri.host ?: throw CrudularException("URI must be $URI_SCHEME://<repo>/<type>/<key part...>, but was $uri")
            val segments = (uri.rawPath ?: "").decodeSegments()
            if (segments.isEmpty()) throw CrudularException("Path must contain at 1 segments (type, keyPart ...), but was ${uri.rawPath}")
            val queryMap = uri.rawQuery?.toQueryMap() ?: emptyMap()
            // Here the repo comes from the host, so the first path segment is the type.
            return CrudUri(repo, segments[0], segments.subList(1, segments.size), queryMap)
        }

        /**
         * Decomposes [path] into its components
         */
        fun of(path: String): CrudUri {
            // Everything after the first '#' is dropped before splitting off the query.
            val parts = path.substringBefore("#").split("?") // TODO fragment is ignored
            val segments = parts[0].decodeSegments()
            // Here the repo is the first path segment, so at least repo and type are needed.
            if (segments.size < 2) throw CrudularException("Path must contain at least 2 segments (repo, type, keyPart ...), but was $path")
            val queryMap = if (parts.size > 1) parts[1].toQueryMap() else emptyMap()
            return CrudUri(segments[0], segments[1], segments.subList(2, segments.size), queryMap)
        }

        private fun List<Any>.encodeSegments(): String = encodeUriSegments(this)

        // Blank segments are dropped, so "//a//b/" and "a/b" both give [a, b]; an encoded '/' in a
        // key part is decoded before the split and cannot round-trip.
        private fun String.decodeSegments(): List<String> = this.split("/").map { it.decodeUrl() }.filterNot { it.isBlank() }

        fun String.toQueryMap(): Map<String, String> {
            return this.split("&").filter { it.isNotEmpty() }.associate {
                // A pair without '=' has an empty value; keys stay encoded, only values are
                // decoded.
                val pair = it.split("=", limit = 2)
                pair[0] to pair.getOrElse(1) { "" }.decodeUrl()
            }
        }

        fun Map<String, String>.toQueryString(): String {
            return this.entries.joinToString("&") { (k, v) -> "$k=${v.encodeUrl()}" }
        }
    }

}

const val URI_SCHEME = "crudular"

fun encodeUriSegments(values: List<Any>): String {
    // Each value is encoded separately, so a '/' inside one does not add a segment.
    return values.joinToString("/") { it.toString().encodeUrl() }
}
