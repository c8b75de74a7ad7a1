package de.zenlevio.crudular.api.data

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.meta.MetaModel
import kotlin.reflect.KProperty1

/**
 * The first property belongs to type, and each later one belongs to the entity referenced by the
 * one before it.
 */
open class PropertyPath<E : HasBK<*>>(val type: Class<E>, val path: List<KProperty1<out HasBK<*>, *>>) {
    fun metaPath(metaModel: MetaModel): MetaPath<E> = MetaPath.of(metaModel, this)
}
