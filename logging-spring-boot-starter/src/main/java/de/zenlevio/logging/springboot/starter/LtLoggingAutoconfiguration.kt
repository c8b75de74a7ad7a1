/*
 * Wires the logging integrations into a Spring Boot application as auto-configuration, with one
 * nested class per integration. Each nested class imports its configuration only when both the
 * client or framework class and the matching logging class are on the classpath, so an application
 * pulls in just the integrations whose libraries it ships.
 */
package de.zenlevio.logging.springboot.starter

import de.zenlevio.logging.okhttp.LoggingOkHttpInterceptor
import de.zenlevio.logging.resttemplate.LoggingRestTemplateInterceptor
import de.zenlevio.logging.servlet.LoggingFilter
import de.zenlevio.logging.springaop.LogItAspect
import jakarta.servlet.Filter
import okhttp3.OkHttpClient
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.web.client.RestTemplate

@AutoConfiguration
@Suppress("SpringFacetCodeInspection")
class LtLoggingAutoconfiguration {

    /**
     * Skipped entirely, along with every OkHttp logging bean, when either OkHttp or the OkHttp
     * logging module is absent.
     */
    @Configuration
    @ConditionalOnClass(value = [OkHttpClient::class, LoggingOkHttpInterceptor::class])
    @Import(OkHttpConfiguration::class)
    class UseOkHttp

    @Configuration
    @ConditionalOnClass(value = [RestTemplate::class, LoggingRestTemplateInterceptor::class])
    @Import(RestTemplateConfiguration::class)
    class UseRestTemplate

    @Configuration
    @ConditionalOnClass(value = [Filter::class, LoggingFilter::class])
    @Import(ServletConfiguration::class)
    class UseServlet

    @Configuration
    @ConditionalOnClass(value = [AopAutoConfiguration::class, LogItAspect::class])
    @Import(SpringAopConfiguration::class)
    class UseSpringAop
}
