package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.logging.Log
import de.zenlevio.logging.logFactory

/**
 * Runs the registered [CrudModelVerification]s over a [MetaModel] and reports their findings,
 * failing once a finding reaches the configured [MetaModelVerificationProperties.failOn]
 * severity.
 *
 * @param properties thresholds that decide how findings are reported and when the verification fails
 * @param verifications the verifications to run; defaults to the built-in ones
 */
class MetaModelVerification(
    private val properties: MetaModelVerificationProperties = MetaModelVerificationProperties(),
    private val verifications: List<CrudModelVerification> = listOf(
        ReferencedTypeVerification(),
        SharedKeyVerification(),
        SearchModelVerification(),
        UniqueNamesVerification(),
    )
) {

    private val log by logFactory()

    fun verify(model: MetaModel) {
        val findings = verifications.flatMap { it.verify(model) }
        handle(findings)
    }

    private fun handle(findings: List<Finding>) {
        if (findings.isEmpty()) return
        // referenceTypeIntegrity is deprecated but still honored, and overrides failOn when set
        val legacy = properties.referenceTypeIntegrity
        // IGNORE silences every finding, including logging, before failOn is consulted.
        if (legacy == MetaModelVerificationBehavior.IGNORE) return

        findings.forEach { report(it, legacy) }

        // A null threshold means findings are reported but never fail.
        val threshold = failThreshold(legacy) ?: return
        // severity thresholds are inclusive: failOn = INFO fails on any finding
        val failing = findings.filter { it.severity >= threshold }
        if (failing.isNotEmpty()) {
            throw CrudularException(
                "MetaModel verification failed with ${failing.size} finding(s) of severity $threshold or higher:\n" +
                    failing.joinToString("\n") { " - [${it.severity}] ${it.message}" }
            )
        }
    }

    /** The minimum severity that fails the verification, or null if it never fails. */
    private fun failThreshold(legacy: MetaModelVerificationBehavior?): Finding.Severity? = when (legacy) {
        // With no legacy setting, failOn decides; null here means never fail.
        null -> properties.failOn
        // Legacy FAIL fails on any finding, since INFO is the lowest severity.
        MetaModelVerificationBehavior.FAIL -> Finding.Severity.INFO
        else -> null // IGNORE/LOG_* never fail
    }

    private fun report(finding: Finding, legacy: MetaModelVerificationBehavior?) {
        // Lazy message so it is only built when the log level is enabled.
        val message = { "[${finding.severity}] ${finding.message}" }
        when {
            // Legacy log levels apply to every finding regardless of its own severity.
            legacy == MetaModelVerificationBehavior.LOG_INFO -> log.info(message = message)
            legacy == MetaModelVerificationBehavior.LOG_WARN -> log.warn(message = message)
            // Without a legacy level, the log level follows the finding's severity; anything above
            // WARNING is logged as an error.
            finding.severity == Finding.Severity.INFO -> log.info(message = message)
            finding.severity == Finding.Severity.WARNING -> log.warn(message = message)
            else -> log.error(message = message)
        }
    }
}
