/*
 * Pairs a repository with optional create, update and delete listeners, and builds its
 * JooqMetaData only when dbMeta is first read.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.repo.CrudRepoAfterCreate
import de.zenlevio.crudular.api.repo.CrudRepoAfterUpdate
import de.zenlevio.crudular.api.repo.CrudRepoBeforeDelete
import de.zenlevio.crudular.api.repo.RepoBinding
import de.zenlevio.crudular.api.repo.RepoSpecific

class JooqBinding(
    override val repository: RepoSpecific,
    override val afterCreateListener: CrudRepoAfterCreate<*, *>?,
    override val afterUpdateListener: CrudRepoAfterUpdate<*, *>?,
    override val beforeDeleteListener: CrudRepoBeforeDelete<*, *>?,
    resolveDbMeta: () -> JooqMetaData
) : RepoBinding {
    /**
     * lazy uses synchronized mode by default, so resolveDbMeta runs at most once even under
     * concurrent first reads; if it throws, the next read retries it.
     */
    private val dbMetaDelegate = lazy(resolveDbMeta)
    val dbMeta get() = dbMetaDelegate.value
}
