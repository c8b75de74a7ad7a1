/*
 * Registers the RestTemplate logging interceptor and its properties, then adds that interceptor to
 * the RestTemplate beans in the context. Properties bound under lt.logging.rest-template configure
 * the interceptor bean, and Patch injects that bean.
 */
package de.zenlevio.logging.springboot.starter

import de.zenlevio.logging.resttemplate.LoggingRestTemplateInterceptor
import de.zenlevio.logging.resttemplate.LoggingRestTemplateProperties
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.client.RestTemplate

@Configuration
@Suppress("SpringFacetCodeInspection")
class RestTemplateConfiguration {

    @Bean
    @ConfigurationProperties("lt.logging.rest-template")
    fun loggingRestTemplateProperties() = LoggingRestTemplateProperties()

    /**
     * Only created when no other LoggingRestTemplateInterceptor bean exists, which lets the
     * application replace it.
     */
    @Bean
    @ConditionalOnMissingBean
    fun loggingRestTemplateInterceptor(properties: LoggingRestTemplateProperties): LoggingRestTemplateInterceptor {
        return LoggingRestTemplateInterceptor(properties)
    }

    @Configuration
    class Patch {
        @Autowired
        fun configureLoggingRestTemplateInterceptor(
            loggingRestTemplateInterceptor: LoggingRestTemplateInterceptor,
            restTemplateProvider: ObjectProvider<RestTemplate>
        ) {
            // Covers every RestTemplate bean available. A context without one leaves this loop
            // empty.
            for (restTemplate in restTemplateProvider) {
                val interceptors = restTemplate.interceptors
                if (interceptors.none { it is LoggingRestTemplateInterceptor }) {
                    // Mutates the template's live interceptor list, appending after any
                    // interceptors already set. The type check above keeps a template from getting
                    // the logger twice.
                    restTemplate.interceptors.add(loggingRestTemplateInterceptor)
                }
            }
        }
    }
}
