/*
 * Registers the OkHttp logging interceptor and its properties, then attaches that interceptor to
 * the OkHttpClient.Builder beans in the context. Properties bound under lt.logging.okhttp
 * configure the interceptor bean, and Patch receives that bean and adds it to each builder.
 */
package de.zenlevio.logging.springboot.starter

import de.zenlevio.logging.okhttp.LoggingOkHttpInterceptor
import de.zenlevio.logging.okhttp.LoggingOkHttpProperties
import okhttp3.OkHttpClient
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@Suppress("SpringFacetCodeInspection")
class OkHttpConfiguration {

    @Bean
    @ConfigurationProperties("lt.logging.okhttp")
    fun loggingOkHttpProperties() = LoggingOkHttpProperties()

    /**
     * Backs off when the application defines its own LoggingOkHttpInterceptor, and Patch then
     * attaches that bean instead.
     */
    @Bean
    @ConditionalOnMissingBean
    fun loggingOkHttpInterceptor(properties: LoggingOkHttpProperties): LoggingOkHttpInterceptor {
        return LoggingOkHttpInterceptor(properties)
    }

    @Configuration
    class Patch {
        @Autowired
        fun configureLoggingOkHttpInterceptor(
            loggingOkHttpInterceptor: LoggingOkHttpInterceptor,
            okHttpClientBuilderProvider: ObjectProvider<OkHttpClient.Builder>
        ) {
            // Iterates over every OkHttpClient.Builder bean the context can supply. With none,
            // nothing happens.
            for (okHttpClientBuilder in okHttpClientBuilderProvider) {
                val interceptors = okHttpClientBuilder.interceptors()
                // Any existing instance of the type counts, so a builder that already carries one
                // is not given a second.
                if (interceptors.none { it is LoggingOkHttpInterceptor }) {
                    okHttpClientBuilder.addInterceptor(loggingOkHttpInterceptor)
                }
            }
        }
    }
}
