package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.meta.MetaField

/** An array-valued [field] of [table], reached along [path]. */
internal class ArrayTarget(val table: SelectTable, val field: MetaField, val path: List<String>)
