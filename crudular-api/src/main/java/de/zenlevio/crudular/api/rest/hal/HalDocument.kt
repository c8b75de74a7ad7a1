/*
 * Serializable HAL resource holding attributes, embedded resources, links and optional content;
 * addLink returns the same document type.
 */
package de.zenlevio.crudular.api.rest.hal

import java.io.Serializable

interface HalDocument<out T> : Serializable {

  val attributes: Map<String, Any?>?

  val embedded: Map<out Any, Any>

  val links: Iterable<HalLink>

  fun addLink(vararg links: HalLink): HalDocument<T>

  val content: T?

}
