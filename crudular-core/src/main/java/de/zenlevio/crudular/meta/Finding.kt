/*
 * Pairs a message with a severity, which defaults to ERROR when omitted.
 */
package de.zenlevio.crudular.meta

data class Finding(val message: String, val severity: Severity = Severity.ERROR) {
    enum class Severity { INFO, WARNING, ERROR }
}
