/*
 * Auto-configuration that builds the Spring Web MVC side of the crudular REST layer as beans.
 * Settings are bound from the "crudular.rest" prefix and shared by the parser, HAL builder,
 * handler and router. A RestEntityParser, a HalBuilder carrying every registered HAL extension,
 * the CrudService and an optional Validator are combined into one EntityHandler. That handler is
 * then passed to a CrudRestRouter together with the MetaModel and a CrudExceptionHandler.
 */
package de.zenlevio.crudular.springbootstarter

import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.rest.hal.CrudHalCreate
import de.zenlevio.crudular.api.rest.hal.CrudHalDelete
import de.zenlevio.crudular.api.rest.hal.CrudHalRead
import de.zenlevio.crudular.api.rest.hal.CrudHalSearch
import de.zenlevio.crudular.api.rest.hal.CrudHalUpdate
import de.zenlevio.crudular.api.service.CrudService
import de.zenlevio.crudular.rest.CrudRestHalExtensions
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.CrudUriService
import de.zenlevio.crudular.rest.webmvc.CrudControllerAdvice
import de.zenlevio.crudular.rest.webmvc.CrudExceptionHandler
import de.zenlevio.crudular.rest.webmvc.CrudRestRouter
import de.zenlevio.crudular.rest.webmvc.hal.HalBuilder
import de.zenlevio.crudular.rest.webmvc.handler.EntityHandler
import de.zenlevio.crudular.rest.webmvc.handler.ProblemDetailsExceptionHandler
import de.zenlevio.crudular.rest.webmvc.handler.RestEntityParser
import de.zenlevio.utils.jackson.JSON_MAPPER_BUILDER

import jakarta.validation.Validator

import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer
import org.springframework.context.annotation.Bean

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

@AutoConfiguration
class CrudRestWebMvcAutoConfiguration {

    @Bean
    @ConfigurationProperties("crudular.rest")
    fun crudRestProperties() = CrudRestProperties()

    /**
     * Each JsonMapperBuilderCustomizer bean is applied, in list order, to the builder from
     * JSON_MAPPER_BUILDER, and that same builder is returned.
     */
    @Bean
    fun crudMapperBuilder(customizers: List<JsonMapperBuilderCustomizer>): JsonMapper.Builder =
        JSON_MAPPER_BUILDER.also { builder -> customizers.forEach { it.customize(builder) } }

    @Bean
    fun crudRestEntityParser(uriService: CrudUriService, mapper: ObjectMapper, properties: CrudRestProperties): RestEntityParser =
        RestEntityParser(mapper, uriService, properties)

    /**
     * Each extension list holds the context's beans of that HAL type, and all five are bundled
     * into one CrudRestHalExtensions for the HalBuilder.
     */
    @Bean fun crudHalBuilder(
            properties: CrudRestProperties,
            uriService: CrudUriService,
            create: List<CrudHalCreate<*>>,
            read: List<CrudHalRead<*>>,
            search: List<CrudHalSearch<*>>,
            update: List<CrudHalUpdate<*>>,
            delete: List<CrudHalDelete<*>>
        ): HalBuilder {
        return HalBuilder(
            properties,
            uriService,
            CrudRestHalExtensions(
                create,
                read,
                search,
                update,
                delete
            )
        )
    }

    /**
     * Validation is optional: getIfAvailable yields null when no unique Validator bean exists, and
     * the handler then receives null.
     */
    @Bean
    fun crudRestController(properties: CrudRestProperties,
                           parser: RestEntityParser,
                           validator: ObjectProvider<Validator>,
                           service: CrudService,
                           halBuilder: HalBuilder
    ): EntityHandler =
        EntityHandler(properties, parser, validator.getIfAvailable(), service, halBuilder)

    @Bean
    fun crudControllerAdvice() = CrudControllerAdvice()

    /**
     * The condition is checked against the CrudExceptionHandler return type, so an application
     * bean of that type replaces this ProblemDetailsExceptionHandler default.
     */
    @ConditionalOnMissingBean
    @Bean
    fun crudExceptionHandler(advice: CrudControllerAdvice): CrudExceptionHandler =
        ProblemDetailsExceptionHandler(advice)

    /**
     * The router receives the handler and whichever exception handler won the condition above, so
     * both must be resolvable first.
     */
    @Bean fun crudRestRouter(
            properties: CrudRestProperties,
            metaModel: MetaModel,
            handler: EntityHandler,
            exceptionHandler: CrudExceptionHandler
        ): CrudRestRouter {
        return CrudRestRouter(
            properties,
            metaModel,
            handler,
            exceptionHandler
        )
    }
}
