/*
 * Boots a Spring application whose one bean, built with the crudExposure DSL, declares create,
 * read, update, delete and a custom search for Sample. main sets two jOOQ system properties, turns
 * off the Spring banner and then runs the application with the given arguments.
 */
package de.zenlevio.crudular.sample

import de.zenlevio.crudular.api.rest.CrudExposureDeclaration
import de.zenlevio.crudular.api.rest.EntityBuilder
import de.zenlevio.crudular.api.rest.crudExposure
import org.springframework.boot.Banner
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration
import org.springframework.boot.jooq.autoconfigure.JooqAutoConfiguration
import org.springframework.context.annotation.Bean

/**
 * Spring Boot's own auto-configuration for the data source, its transaction manager and jOOQ is
 * excluded; the crudular starters configure those of the "default" repository instead.
 */
@SpringBootApplication(
    exclude = [DataSourceAutoConfiguration::class, DataSourceTransactionManagerAutoConfiguration::class, JooqAutoConfiguration::class]
)
class App {

    @Bean
    fun exposure(): CrudExposureDeclaration = crudExposure {
        val entityBuilder = EntityBuilder(Sample::class.java, this::issue)
        entityBuilder.create()
        entityBuilder.read()
        entityBuilder.update()
        entityBuilder.delete()
        // The custom search takes AppSampleSearch as its search type, which carries a name prefix
        // filter and paging defaults.
        entityBuilder.searchCustom(AppSampleSearch::class.java)
        declare(entityBuilder.build())
    }
}

fun main(args: Array<String>) {
    // suppress jOOQ startup logo and tips
    System.getProperties().put("org.jooq.no-logo", "true")
    System.getProperties().put("org.jooq.no-tips", "true")

    // Both properties are set before run, so they are already present when the context and jOOQ
    // start.
    val application = SpringApplication(App::class.java)
    application.setBannerMode(Banner.Mode.OFF)
    application.run(*args)
}
