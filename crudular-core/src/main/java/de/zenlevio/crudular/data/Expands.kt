/*
 * Builds Expand trees that say which referenced fields of a meta type to follow, from typed
 * property chains, dotted path strings or property paths. Each public entry turns its input into a
 * list of name lists and passes it to the private recursive builder. The builder groups the names
 * by their first segment and descends into each referenced type. Single-path entries then return
 * the last value of the built tree's paths.
 */
package de.zenlevio.crudular.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Expand
import de.zenlevio.crudular.api.data.PropertyPath
import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.meta.MetaType
import kotlin.reflect.KProperty1

object Expands {
    fun <E : HasBK<*>> MetaType<E>.expand(): Expand = expands(this, emptyList())

    fun <E : HasBK<*>> MetaType<E>.expand(field1: KProperty1<E, Any?>): Expand =
        expands(this, listOf(listOf(field1.name)))
            .paths.values.last()

    fun <E : HasBK<*>, T1 : BK<*>> MetaType<E>.expand(
        field1: KProperty1<E, T1>,
        field2: KProperty1<out HasBK<out T1>, Any?>
    ): Expand =
        expands(this, listOf(listOf(field1.name, field2.name)))
            .paths.values.last()

    fun <E : HasBK<*>, T1 : BK<*>, T2 : BK<*>> MetaType<E>.expand(
        field1: KProperty1<E, T1>,
        field2: KProperty1<out HasBK<out T1>, T2>,
        field3: KProperty1<out HasBK<out T2>, Any?>
    ): Expand =
        expands(this, listOf(listOf(field1.name, field2.name, field3.name)))
            .paths.values.last()

    inline fun <reified E : HasBK<*>> MetaModel.expand(field1: KProperty1<E, Any?>): Expand =
        typeOf(E::class.java).expand(field1)

    inline fun <reified E : HasBK<*>, T1 : BK<*>> MetaModel.expand(
        field1: KProperty1<E, T1>,
        field2: KProperty1<out HasBK<out T1>, Any?>
    ): Expand =
        typeOf(E::class.java).expand(field1, field2)

    inline fun <reified E : HasBK<*>, T1 : BK<*>, T2 : BK<*>> MetaModel.expand(
        field1: KProperty1<E, T1>,
        field2: KProperty1<out HasBK<out T1>, T2>,
        field3: KProperty1<out HasBK<out T2>, Any?>
    ): Expand =
        typeOf(E::class.java).expand(field1, field2, field3)

    /**
     * A path such as "a.b" becomes [["a","b"]]. If the result has no paths, for example because no
     * name matches a field, a root Expand with no children is returned.
     */
    fun MetaType<*>.expand(path: String): Expand =
        expands(this, listOf(path.split(".")))
            .paths.values.lastOrNull() ?: expands(this, emptyList())

    inline fun <reified E : HasBK<*>> MetaModel.expand(path: String): Expand = typeOf(E::class.java).expand(path)


    /**
     * The final element is dropped, so only the references leading to the last property are
     * expanded. A one-element path yields the root expand.
     */
    fun <E : HasBK<*>> PropertyPath<E>.expand(metaType: MetaType<E>): Expand {
        val names = path.dropLast(1).map { it.name }
        if (names.isEmpty()) return metaType.expand()
        return expands(metaType, listOf(names))
            .paths.values.last()
    }

    private fun expands(
        metaType: MetaType<*>,
        sortedPaths: List<List<String>>,
        field: MetaField? = null,
        parent: Expand? = null
    ): Expand {
        // This is the base case. No names remain, so the node is a leaf with no children.
        if (sortedPaths.isEmpty()) return Expand(metaType, field, emptyMap(), parent)
        // For example, [["a","b"],["a","c"],["d"]] becomes {a: [["b"],["c"]], d: []}. The empty
        // list for d reaches the base case in the recursive call.
        val groupedPaths = sortedPaths.groupBy { it[0] }.mapValues {
            it.value.mapNotNull { if (it.size > 1) it.subList(1, it.size) else null }
        }

        val fields = mutableMapOf<MetaField, Expand>()
        // The node is created before the loop so that each child can receive it as its parent.
        val result = Expand(metaType, field, fields, parent)
        groupedPaths.forEach { (k, v) ->
            val field = metaType.entity.fieldsService[k] ?: return@forEach
            fields[field] = expands(field.referencedType ?: return@forEach, v, field, result)
        }
        return result
    }

}
