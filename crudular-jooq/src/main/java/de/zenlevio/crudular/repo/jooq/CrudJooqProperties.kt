/*
 * Mutable settings with defaults for aliases, the id sequence name and verification flags;
 * schemaClass is lateinit and throws if read before it is assigned.
 */
package de.zenlevio.crudular.repo.jooq

class CrudJooqProperties {
    lateinit var schemaClass: Class<*>
    var idSequenceName: String = "crud_id_seq"
    var tableAlias = "_t"
    var keyAlias = "_k"
    var pivotAlias = "_p"

    var optimisticLocking = false

    var requireBaseKeyReferences = false

    var modelVerificationEnabled = true
    var searchVerificationEnabled = true
}
