/*
 * Extension helpers that turn a Kotlin property into an ascending or descending sort order, and
 * wrap search results in a list result that carries the search's paging values.
 */
package de.zenlevio.crudular.data

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.data.order
import de.zenlevio.crudular.api.data.propertyPathUnsafe
import de.zenlevio.crudular.api.data.readResultList
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter

@Suppress("TooManyFunctions")
object SearchUtils {

    /**
     * The path is rooted at the class that declares the property's Java getter, so a property
     * without a getter throws a NullPointerException at the !! operator.
     */
    fun KProperty<*>.asc() = propertyPathUnsafe<HasBK<*>>(javaGetter!!.declaringClass, listOf(this)).order(Search.Direction.ASC)
    fun KProperty<*>.desc() = propertyPathUnsafe<HasBK<*>>(javaGetter!!.declaringClass, listOf(this)).order(Search.Direction.DESC)

    /**
     * The search's pageSize and jitter are copied into the result, and the iterable is read
     * exactly once by toList.
     */
    fun <E : HasBK<out K>, K : BK<*>, S : Search<out E>> S.toReadResultList(results: Iterable<ReadResult<E, K>>): ReadResultList<E, K> =
        readResultList(pageSize, jitter, results.toList())

}
