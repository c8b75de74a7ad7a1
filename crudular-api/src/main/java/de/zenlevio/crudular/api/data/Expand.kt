/*
 * Holds a tree of fields to expand, starting at a root type, where each node points to its parent
 * and maps fields to child nodes. Paths come from walking the parent chain, and plus merges two
 * trees at their roots, combining children found in both.
 */
package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.utils.ChainIterable

class Expand(val type: MetaType<*>, val field: MetaField?, val fields: Map<MetaField, Expand>, val parent: Expand?) {

    val fieldsRepo by lazy {
        fields.mapKeys { it.key.repoColumn }
    }

    /**
     * Property names run root-first; nodes with no field, such as the root, add nothing, so a
     * grandchild reached via fields a then b yields [a, b].
     */
    val path: List<String> by lazy {
        ChainIterable(this) { it.parent }
            .reversed().mapNotNull { it.field?.property?.name }
    }

    /**
     * Maps the dot-joined paths of all descendants, like "a.b", to their nodes, leaving this node
     * out.
     */
    val paths: Map<String, Expand> by lazy {
        fields.values.flatMap { it.paths() }.associate { it.first to it.second }
    }

    fun parents(): List<Expand> = ChainIterable(this) { it.parent }.reversed()

    fun root(): Expand = ChainIterable(this) { it.parent }.last()

    private fun paths(): List<Pair<String, Expand>> = listOf(path.joinToString(".") to this) + fields.values.flatMap { it.paths() }

    operator fun plus(other: Expand) = root().merge(other.root())

    /**
     * Fields present in both trees are merged recursively; the result keeps this node's field and
     * parent.
     */
    private fun merge(other: Expand): Expand {
        if (type != other.type) {
            throw CrudularException("Cannot add expand of type ${other.type}")
        }
        val expandFields = fields.toMutableMap()
        other.fields.forEach { (f, e) ->
            expandFields.compute(f) { _, o -> o?.merge(e) ?: e }
        }
        return Expand(type, field, expandFields, parent)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Expand

        if (type != other.type) return false
        if (path != other.path) return false
        if (fields != other.fields) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + fields.hashCode()
        return result
    }

    override fun toString() = "Expand(${fields.size})$path"

}
