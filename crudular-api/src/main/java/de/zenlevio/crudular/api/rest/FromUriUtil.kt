/*
 * Resolves a path, java.net.URI or CrudUri to a meta type, BK or Search. The string and URI
 * overloads wrap their input with CrudUri.of and delegate to the three abstract CrudUri methods,
 * which each implementer supplies.
 */
package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.meta.MetaType

import java.net.URI

interface FromUriUtil {

  fun pathToType(path: String) = uriToType(CrudUri.of(path))

  fun uriToType(uri: URI) = uriToType(CrudUri.of(uri))

  fun uriToType(uri: CrudUri): MetaType<*>

  fun pathToKey(path: String) = uriToKey(CrudUri.of(path))

  fun uriToKey(uri: URI) = uriToKey(CrudUri.of(uri))

  fun uriToKey(uri: CrudUri): BK<*>

  fun pathToSearch(path: String) = uriToSearch(CrudUri.of(path))

  fun uriToSearch(uri: URI) = uriToSearch(CrudUri.of(uri))

  fun uriToSearch(uri: CrudUri): Search<*>

}
