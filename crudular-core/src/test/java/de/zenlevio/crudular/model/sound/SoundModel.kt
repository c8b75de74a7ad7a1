/*
 * Two entities of the default repo. PetKey embeds OwnerKey, so the model resolves the owner fields
 * of both Pet and PetKey to Owner. OwnerDescriptor describes Owner. PetSearch and PetKindSearch
 * both bind to Pet, and PetSearch also filters through the path owner.city.
 */
package de.zenlevio.crudular.model.sound

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.entity.CrudSearchField
import de.zenlevio.crudular.api.entity.CrudSearchType

data class OwnerKey(val name: String) : BK<Owner>

@CrudEntity
data class Owner(val name: String, val city: String? = null) : HasBK<OwnerKey> {
    override fun key() = OwnerKey(name)
}

/**
 * The descriptor's key equals the key of the Owner it describes.
 */
data class OwnerDescriptor(val name: String, val city: String? = null) : Descriptor<Owner, OwnerKey> {
    override fun key() = OwnerKey(name)
}

/**
 * Key fields are taken in order, so a PetKey renders as two path segments: the owner name, then
 * the pet name.
 */
data class PetKey(val owner: OwnerKey, val name: String) : BK<Pet>

@CrudEntity(restPath = "pets")
data class Pet(val owner: OwnerKey, val name: String, val kind: String? = null) : HasBK<PetKey> {
    override fun key() = PetKey(owner, name)
}

/** The conventionally named search of [Pet]. */
class PetSearch(
    @field:CrudSearchField(property = "owner")
    val owner: OwnerKey? = null,
    @field:CrudSearchField(property = "owner.city", condition = CrudSearchType.STARTS_WITH)
    val ownerCity: String? = null,
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: PetKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Pet>

/** A custom search of [Pet]. */
class PetKindSearch(
    @field:CrudSearchField(property = "kind")
    val kind: String? = null,
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: PetKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Pet>
