/*
 * Combines the create, read, search, update and delete HAL hooks into one interface.
 */
package de.zenlevio.crudular.api.rest.hal

import de.zenlevio.crudular.api.HasBK

interface CrudHalAll<E> :
  CrudHalCreate<E>,
  CrudHalRead<E>,
  CrudHalSearch<E>,
  CrudHalUpdate<E>,
  CrudHalDelete<E>
  where E : HasBK<*>
