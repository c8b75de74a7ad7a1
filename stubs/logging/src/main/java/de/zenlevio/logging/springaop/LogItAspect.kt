// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.springaop

import de.zenlevio.logging.logFactory
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect

/**
 * Logs the calls of methods marked with [LogIt]: their arguments, and their result or failure.
 */
@Aspect
class LogItAspect {
    private val log by logFactory()

    @Around("@annotation(de.zenlevio.logging.springaop.LogIt)")
    fun logIt(joinPoint: ProceedingJoinPoint): Any? {
        val method = joinPoint.signature.toShortString()
        log.info { "$method called with ${joinPoint.args.contentToString()}" }
        try {
            return joinPoint.proceed().also { result -> log.info { "$method returned $result" } }
        } catch (e: Throwable) {
            log.warn(e) { "$method failed" }
            throw e
        }
    }
}
