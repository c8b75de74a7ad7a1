/*
 * Serves as the binding for types with no repository configured: its three listeners are always
 * null, and any access to its repository throws a CrudularException naming this object's simple
 * class name, so every call needing storage fails.
 */
package de.zenlevio.crudular.repo

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.repo.CrudRepoAfterCreate
import de.zenlevio.crudular.api.repo.CrudRepoAfterUpdate
import de.zenlevio.crudular.api.repo.CrudRepoBeforeDelete
import de.zenlevio.crudular.api.repo.RepoBinding
import de.zenlevio.crudular.api.repo.RepoSpecific

object NoopBinding : RepoBinding {
    override val repository: RepoSpecific get() = throw CrudularException("Not supported by ${this::class.java.simpleName}")
    override val afterCreateListener: CrudRepoAfterCreate<*, *>? get() = null
    override val afterUpdateListener: CrudRepoAfterUpdate<*, *>? get() = null
    override val beforeDeleteListener: CrudRepoBeforeDelete<*, *>? get() = null
}
