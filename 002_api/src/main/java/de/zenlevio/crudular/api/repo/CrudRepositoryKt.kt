package de.zenlevio.crudular.api.repo

/**
 * Runs the block with RepoUtil as receiver, giving the repository's extension helpers, and returns
 * whatever the block returns.
 */
fun <T> CrudRepository.util(block: RepoUtil.() -> T) = RepoUtil(this).block()
