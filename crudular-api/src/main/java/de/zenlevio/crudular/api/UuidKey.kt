/*
 * Business key identifying an entity by its class and a UUID.
 */
package de.zenlevio.crudular.api

import java.util.UUID

data class UuidKey<E>(val type: Class<E>, val uuid: UUID): BK<E>
