// Stand-in for the maker's library de.zenlevio.logging, written from this project's calls.
package de.zenlevio.logging.springaop

/**
 * Marks a method of a Spring bean whose calls the [LogItAspect] logs.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class LogIt
