package de.zenlevio.crudular.repo.jooq.internal

/**
 * Load depth of one joined table: [FULL] maps every accessor column, [KEY] only the key
 * columns, [DESCRIPTOR] only the descriptor's key and descriptive columns, [NONE] no columns.
 */
internal enum class SelectMode { FULL, DESCRIPTOR, KEY, NONE }
