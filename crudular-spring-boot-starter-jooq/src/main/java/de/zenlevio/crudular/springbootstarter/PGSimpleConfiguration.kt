/*
 * Registers the default DataSource as a simple PostgreSQL data source built from the qualified
 * DataSourceProperties. Extra settings from crudular.repo.default.pgsimple are bound onto it.
 */
package de.zenlevio.crudular.springbootstarter

import org.postgresql.ds.PGSimpleDataSource
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import javax.sql.DataSource

@Configuration
class PGSimpleConfiguration {
    /**
     * Shares the bean name crudular.repo.default.dataSource with HikariConfiguration, and is
     * skipped when any DataSource bean already exists.
     */
    @Bean("crudular.repo.default.dataSource")
    @Qualifier("default")
    @ConfigurationProperties("crudular.repo.default.pgsimple")
    @ConditionalOnMissingBean
    fun dataSourcePGSimple(
        @Qualifier("default") dataSourceProperties: DataSourceProperties,
    ): DataSource =
        dataSourceProperties.initializeDataSourceBuilder().type(PGSimpleDataSource::class.java).build()
}
