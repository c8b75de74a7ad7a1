/*
 * Provides the Flyway instance for the data source qualified default and runs its pending
 * migrations while the bean is created, before the bean is handed out.
 */
package de.zenlevio.crudular.springbootstarter

import javax.sql.DataSource
import org.flywaydb.core.Flyway
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Migrates the "default" data source at start with the migrations under
 * `classpath:db/migration`.
 */
@Configuration
class FlywayConfiguration {

    /**
     * The bean is skipped when a Flyway bean already exists, and then no migration runs from here.
     * A failing migration throws out of bean creation and stops the start.
     */
    @Bean("crudular.repo.default.flyway")
    @Qualifier("default")
    @ConditionalOnMissingBean
    fun flyway(@Qualifier("default") dataSource: DataSource): Flyway =
        Flyway.configure().dataSource(dataSource).load().also { it.migrate() }
}
