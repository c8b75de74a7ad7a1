/*
 * Declares one operation that checks a MetaModel and returns a list of Finding values.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.meta.MetaModel

interface CrudModelVerification {
    fun verify(model: MetaModel): List<Finding>
}
