/*
 * Holds a Sample's name as a key value.
 */
package de.zenlevio.crudular.sample

import de.zenlevio.crudular.api.BK

/**
 * As a data class, keys with equal names are equal and hash alike.
 */
data class SampleKey(
    val name: String,
) : BK<Sample>
