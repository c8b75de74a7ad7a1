package de.zenlevio.crudular.api.service

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.CrudCustomization
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.ReadResult

/**
 * E must implement HasBK with key type K, the same K that create returns in ReadResult.
 */
interface CrudServiceCreate<E: HasBK<out K>, K: BK<*>>: CrudCustomization<E> {

  /**
   * Creates an [entity]. Although, the new [entity]'s BK may be mutated and must returned in the result.
   *
   * @return the created [entity]
   */
  fun create(entity: E, expand: Expand? = null): ReadResult<E, K>
}
