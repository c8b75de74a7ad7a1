/*
 * Defines the pet model that the Web MVC tests scan. Owner offers only create and search over
 * REST, Pet refers to its owner by key, and PetSearch filters by name prefix and by owner. Both
 * entities are keyed by their name.
 */
package de.zenlevio.crudular.rest.webmvc.model

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.entity.CrudRestOperations
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchType

data class OwnerKey(val name: String) : BK<Owner>

/** Serves no item endpoint. */
@CrudEntity(restOperations = CrudRestOperations(create = CrudRestOperations.ON, search = CrudRestOperations.ON))
data class Owner(val name: String) : HasBK<OwnerKey> {
    /**
     * The key is the name alone, which is also what an owner reference URI ends with, as in
     * owner/anna.
     */
    override fun key() = OwnerKey(name)
}

data class PetKey(val name: String) : BK<Pet>

@CrudEntity
data class Pet(val name: String, val owner: OwnerKey? = null, val age: Int? = null) : HasBK<PetKey> {
    /**
     * The key is the name alone, so a pet's item path ends with its name, as in pet/rex.
     */
    override fun key() = PetKey(name)
}

/**
 * The name filter matches a prefix, and the owner filter uses the default condition of the search
 * field. pivotKey takes a pet key only, so a search cannot pivot on an owner.
 */
class PetSearch(
    @field:CrudSearchField(property = "name", condition = CrudSearchType.STARTS_WITH)
    val nameStartsWith: String? = null,
    @field:CrudSearchField(property = "owner")
    val owner: OwnerKey? = null,
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: PetKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Pet>
