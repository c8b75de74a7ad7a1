/*
 * Builds link strings for one repo and REST path.
 */
package de.zenlevio.crudular.api.rest

class LinkTemplates(repo: String, restPath: String) {

  val pathBase = "$repo/$restPath"
  val uriBase = "$URI_SCHEME://$pathBase"

  fun uri(keyParts: List<String>) = if (keyParts.isEmpty()) uriBase else uriBase + "/" + encodeUriSegments(keyParts)
  /**
   * The prefix loses one trailing slash, so prefix "/api/", repo "r" and restPath "p" give
   * "/api/r/p".
   */
  fun path(prefix: String) = prefix.removeSuffix("/") + "/$pathBase"
  fun path(prefix: String, keyParts: List<String>) = if (keyParts.isEmpty()) path(prefix) else path(prefix) + "/" + encodeUriSegments(keyParts)

}
