package de.zenlevio.crudular.meta

/**
 * Legacy single-threshold behavior.
 *
 * @deprecated Use [MetaModelVerificationProperties.failOn] (a [Finding.Severity] threshold) instead,
 *  which gives per-finding severities.
 */
@Deprecated("Use MetaModelVerificationProperties.failOn with Finding.Severity")
enum class MetaModelVerificationBehavior {
    /**
     * Only IGNORE and FAIL change whether verification fails; LOG_INFO and LOG_WARN only pick the
     * log level.
     */
    IGNORE, LOG_INFO, LOG_WARN, FAIL
}
