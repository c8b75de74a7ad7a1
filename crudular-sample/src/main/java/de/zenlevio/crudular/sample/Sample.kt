/*
 * Sample entity keyed by its name, wrapped in SampleKey; equals and hashCode delegate to keyEquals
 * and keyHashCode.
 */
package de.zenlevio.crudular.sample

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.entity.CrudEntity

@CrudEntity(repoVersionField = "version")
class Sample(
    val name: String,
) : HasBK<SampleKey> {

    override fun key(): SampleKey = SampleKey(name)

    override fun hashCode(): Int = keyHashCode()

    override fun equals(other: Any?): Boolean = keyEquals(other)
}
