/*
 * Creates the default DataSource bean from the qualified DataSourceProperties, using Hikari or the
 * simple PostgreSQL data source depending on which class is on the classpath. Both methods
 * register the same bean name. Extra settings from crudular.repo.default.hikari or .pgsimple are
 * bound onto the built object itself.
 */
package de.zenlevio.crudular.springbootstarter

import com.zaxxer.hikari.HikariDataSource
import org.postgresql.ds.PGSimpleDataSource
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import javax.sql.DataSource

/**
 * ConditionalOnMissingBean without arguments matches on the return type, so any DataSource bean
 * already in the context suppresses these methods, not only one with this name.
 */
@Configuration
class HikariConfiguration {

    // both beans share one name; the class conditions decide which one is created

    @Bean("crudular.repo.default.dataSource")
    @Qualifier("default")
    @ConfigurationProperties("crudular.repo.default.hikari")
    @ConditionalOnClass(HikariDataSource::class)
    @ConditionalOnMissingBean
    fun dataSourceHikari(
        @Qualifier("default") dataSourceProperties: DataSourceProperties,
    ): DataSource =
        dataSourceProperties.initializeDataSourceBuilder().type(HikariDataSource::class.java).build()

    /**
     * The url, username and password come from the default DataSourceProperties, and the builder
     * creates a PGSimpleDataSource from them before the pgsimple prefix is bound onto it.
     */
    @Bean("crudular.repo.default.dataSource")
    @Qualifier("default")
    @ConfigurationProperties("crudular.repo.default.pgsimple")
    @ConditionalOnClass(PGSimpleDataSource::class)
    @ConditionalOnMissingBean
    fun dataSourcePGSimple(
        @Qualifier("default") dataSourceProperties: DataSourceProperties,
    ): DataSource =
        dataSourceProperties.initializeDataSourceBuilder().type(PGSimpleDataSource::class.java).build()

}
