/*
 * Declares five operations for Spring's functional web routing, each generic over an entity type E
 * bound to HasBK. Each takes that type's MetaType plus the incoming ServerRequest and returns a
 * ServerResponse.
 */
package de.zenlevio.crudular.rest.webmvc

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaType
import org.springframework.web.servlet.function.ServerRequest
import org.springframework.web.servlet.function.ServerResponse

interface CrudRestController {

  fun <E : HasBK<*>> create(metaType: MetaType<E>, request: ServerRequest): ServerResponse
  fun <E : HasBK<*>> read(metaType: MetaType<E>, request: ServerRequest): ServerResponse

  fun <E : HasBK<*>> search(metaType: MetaType<E>, request: ServerRequest): ServerResponse
  fun <E : HasBK<*>> update(metaType: MetaType<E>, request: ServerRequest): ServerResponse
  fun <E : HasBK<*>> delete(metaType: MetaType<E>, request: ServerRequest): ServerResponse
}
