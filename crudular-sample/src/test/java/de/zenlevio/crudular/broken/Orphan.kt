package de.zenlevio.crudular.broken

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudEntity

/**
 * The key type names Orphan as its entity, pairing with HasBK<OrphanKey> below.
 */
data class OrphanKey(val name: String) : BK<Orphan>

/** An entity without a table, so the model verification faults it. */
@CrudEntity
data class Orphan(val name: String) : HasBK<OrphanKey> {
    override fun key() = OrphanKey(name)
}
