/*
 * Serializable HAL link; every field except rel defaults to null.
 */
package de.zenlevio.crudular.api.rest.hal

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude

import java.io.Serializable
import java.net.URI

/**
 * NON_NULL leaves null fields out of the JSON, and rel is never written as a field because of
 * JsonIgnore.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
open class HalLink(
  @JsonIgnore var rel: String,
  val href: String? = null,
  val hreflang: String? = null,
  val media: String? = null,
  val title: String? = null,
  val type: String? = null,
  val deprecation: String? = null,
  val profile: String? = null,
  val name: String? = null,
  val methods: List<String>? = null,
  val uri: URI? = null
) : Serializable {
  /**
   * Prints only rel and href.
   */
  override fun toString(): String {
    return "HalLink(rel='$rel', href=$href)"
  }
}
