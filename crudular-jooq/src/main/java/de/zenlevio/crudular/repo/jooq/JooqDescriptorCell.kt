/*
 * Pairs one MetaField with a list of value mappers; equality compares both.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper

data class JooqDescriptorCell(
    val field: MetaField,
    val mappers: List<RepoValueMapper<*, *>>
)
