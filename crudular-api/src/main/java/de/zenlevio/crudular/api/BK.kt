package de.zenlevio.crudular.api

import java.io.Serializable

/**
 * The [BK] class represents an immutable business key for an entity.
 * The business key must identify an entity not only in a single repository.
 * It must be possible to convert the business key to a string which can be
 * transferred to other applications and is a valid business key in
 * a foreign repository.
 *
 * Example of a valid business key (In a rest api)
 *
 * ```
 * data class Person (val good:String, val who:String):BK<Person>
 * ```
 *
 * This means that there must be a unique business key to an entity
 * within an application but must also be accepted when this key is given
 * to another application.
 *
 * Breaking these rules might break validation of the repository key validation.
 *
 * ```
 * data class picture(val url:URI):BK<Picture>
 * ```
 *
 * An URI is a way too powerful data type, someone might construct an URI which
 * is not part of the allowed URI's within a repository and the results of
 * a delete might cause to delete entities outside of the allowed repository.
 *
 * @param E entity type of this business key
 */
interface BK<E>: Serializable {
}
