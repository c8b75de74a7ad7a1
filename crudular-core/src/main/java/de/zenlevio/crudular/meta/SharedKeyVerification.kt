/*
 * Groups the model's types by their key class, keeps only groups with more than one type, and
 * turns each remaining group into one finding.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.meta.MetaModel

/** Reports business-key classes that serve as the key of more than one entity. */
class SharedKeyVerification : CrudModelVerification {
  /**
   * For example, if two types share key class K, grouping yields K -> [A, B], size 2, so one
   * finding names A and B; a key used once gives nothing, and an empty model gives an empty list.
   */
  override fun verify(model: MetaModel): List<Finding> =
    model.types.groupBy { it.key.type }
      .filterValues { it.size > 1 }
      .map { (keyType, types) ->
        Finding(
          "BK class '${keyType.simpleName}' is the business key of ${types.size} entities " +
            "(${types.joinToString { it.entity.type.simpleName }}); a concrete key class must belong to exactly one " +
            "entity, so every reference to it resolves unambiguously. Share an interface instead and give each " +
            "entity its own concrete key."
        )
      }
}
