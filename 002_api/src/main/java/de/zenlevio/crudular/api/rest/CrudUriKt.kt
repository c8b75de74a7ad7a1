@file:JvmName("CrudUriKt")

package de.zenlevio.crudular.api.rest

import de.zenlevio.utils.encodeUrl

const val URI_SCHEME = "crudular"

fun encodeUriSegments(values: List<Any>): String {
    // Each value is encoded separately, so a '/' inside one does not add a segment.
    return values.joinToString("/") { it.toString().encodeUrl() }
}
