/*
 * Turns on AspectJ auto-proxying and registers LogItAspect, so the aspect's advice is applied
 * through proxies around matching beans.
 */
package de.zenlevio.logging.springboot.starter

import de.zenlevio.logging.springaop.LogItAspect
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy

@Configuration
@EnableAspectJAutoProxy
@Suppress("SpringFacetCodeInspection")
class SpringAopConfiguration {
    /**
     * Skipped if the application already declares a LogItAspect bean.
     */
    @Bean
    @ConditionalOnMissingBean
    fun logItAspect(): LogItAspect {
        return LogItAspect()
    }
}
