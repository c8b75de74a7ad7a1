package de.zenlevio.crudular.model.faulty

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.Descriptor
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.entity.CrudEntity
import de.zenlevio.crudular.api.entity.CrudField
import de.zenlevio.crudular.api.entity.CrudSearchField

/** Not a scanned entity, so a reference to its key resolves to nothing. */
data class StrangerKey(val id: String) : BK<Stranger>

/**
 * Also the key type of [Twin], so two scanned entities share one key class.
 */
data class BoxKey(val id: String) : BK<Box>

/** References an unknown type, holds an entity itself and names two fields alike. */
@CrudEntity
data class Box(
    val id: String,
    val stranger: StrangerKey? = null,
    val twin: Twin? = null,
    @field:CrudField(restField = "label") val label: String? = null,
    @field:CrudField(restField = "label") val caption: String? = null,
) : HasBK<BoxKey> {
    /**
     * The key holds only the id; stranger, twin, label and caption are not part of it.
     */
    override fun key() = BoxKey(id)
}

/** Shares the key class of [Box]. */
@CrudEntity(restPath = "twins")
data class Twin(val id: String) : HasBK<BoxKey> {
    /**
     * Builds the same key class as [Box], so a BoxKey alone does not tell which of the two
     * entities it names.
     */
    override fun key() = BoxKey(id)
}

/** A condition on a property [Box] does not have. */
class BoxSearch(
    @field:CrudSearchField(property = "missing")
    val missing: String? = null,
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: BoxKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Box>

/** Its key field is typed unlike the entity's key. */
data class BoxDescriptor(val id: Int) : Descriptor<Box, BoxKey> {
    /**
     * The Int id becomes the key's String, e.g. 7 gives BoxKey("7").
     */
    override fun key() = BoxKey(id.toString())
}

/** Not a scanned entity. */
data class Stranger(val id: String) : HasBK<StrangerKey> {
    /**
     * Its key class is [StrangerKey], which no scanned entity uses.
     */
    override fun key() = StrangerKey(id)
}

/** Binds to no registered entity. */
class StrangerSearch(
    override val pageSize: Int = 10,
    override val jitter: Int = 1,
    override val pivotKey: StrangerKey? = null,
    override val orderBy: List<Search.Order>? = null,
) : Search<Stranger>
