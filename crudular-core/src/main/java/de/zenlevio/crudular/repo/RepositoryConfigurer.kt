/*
 * Maps a meta type to an optional repository binding for the named repo; the list hook does
 * nothing by default.
 */
package de.zenlevio.crudular.repo

import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.api.repo.RepoBinding

interface RepositoryConfigurer {

    companion object {
        const val ALL_REPOS : String = "*"
    }

    val repo: String

    fun toBinding(type: MetaType<*>): RepoBinding?

    fun finishBindings(types: List<MetaType<*>>) = Unit
}
