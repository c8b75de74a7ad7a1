package de.zenlevio.crudular.repo

import de.zenlevio.crudular.api.meta.MetaModel

fun MetaModel.configureRepos(
    repoConfigurerList: List<RepositoryConfigurer>
): MetaModel {
    // If two configurers share a repo key, the last one in the list wins.
    val repoConfigurers = repoConfigurerList.associateBy { it.repo }

    types.forEach { type ->
        // the ALL_REPOS configurer is the fallback for types without a matching binding
        type.repoBinding = repoConfigurers[type.entity.repo]?.toBinding(type)
            ?: repoConfigurers[RepositoryConfigurer.ALL_REPOS]?.toBinding(type) ?: NoopBinding
    }
    // Each configurer finishes only the types bound to its own repo; the ALL_REPOS fallback then sees
    // every type.
    byRepo.forEach {
        repoConfigurers[it.key]?.finishBindings(it.value)
    }
    repoConfigurers[RepositoryConfigurer.ALL_REPOS]?.finishBindings(types)
    return this
}

fun MetaModel.configureRepos(
    vararg repoConfigurers: RepositoryConfigurer
): MetaModel = configureRepos(repoConfigurers.toList())
