/*
 * Registers the servlet logging filter, configured from properties bound under
 * lt.logging.http-filter.
 */
package de.zenlevio.logging.springboot.starter

import de.zenlevio.logging.servlet.LoggingFilter
import de.zenlevio.logging.servlet.LoggingFilterProperties
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.annotation.Order

@Configuration
@Suppress("SpringFacetCodeInspection")
class ServletConfiguration {
    @Bean
    @ConfigurationProperties("lt.logging.http-filter")
    fun loggingFilterProperties() = LoggingFilterProperties()

    /**
     * Yields to an application-defined LoggingFilter bean.
     */
    @Bean
    @ConditionalOnMissingBean
    @Order(Int.MIN_VALUE)
    fun loggingFilter(
        loggingFilterProperties: LoggingFilterProperties
    ): LoggingFilter {
        return LoggingFilter(loggingFilterProperties)
    }
}
