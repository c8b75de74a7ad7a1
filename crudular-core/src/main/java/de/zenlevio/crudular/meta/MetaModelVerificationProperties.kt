package de.zenlevio.crudular.meta

/**
 * Configuration for the [MetaModelVerification].
 *
 * @property failOn the lowest [Finding.Severity] that fails the
 *   verification (throws [de.zenlevio.crudular.api.CrudularException]); `null` = never fail.
 * @property referenceTypeIntegrity the deprecated single-threshold behavior; if set, it overrides
 *   [failOn] as a legacy bridge.
 */
open class MetaModelVerificationProperties(
    var failOn: Finding.Severity? = null,
    @Deprecated("Use failOn with per-finding severities", ReplaceWith("failOn"))
    var referenceTypeIntegrity: MetaModelVerificationBehavior? = null,
    var referencedTypeEnabled: Boolean = true,
    var sharedKeyEnabled: Boolean = true,
    var searchModelEnabled: Boolean = true,
    var uniqueNamesEnabled: Boolean = true,
    var entityFieldEnabled: Boolean = true,
    var descriptorModelEnabled: Boolean = true,
)
