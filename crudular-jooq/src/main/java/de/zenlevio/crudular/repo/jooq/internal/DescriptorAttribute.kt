package de.zenlevio.crudular.repo.jooq.internal

import de.zenlevio.crudular.api.meta.MetaField

/** One attribute contributed by a key field: its name and the [MetaField] that projects that part. */
data class DescriptorAttribute(val name: String, val field: MetaField)
