/*
 * Builds the jOOQ stack for the default repository from one qualified DataSource. The pieces are
 * bound properties, a JDBC transaction manager, a Spring transaction provider, a connection
 * provider, an exception translator, and the jOOQ Configuration that combines them into the
 * DSLContext. The connection provider wraps the DataSource in a transaction-aware proxy, so
 * statements run on the connection of a Spring transaction started by the same manager. Optional
 * jOOQ providers and listeners are picked up from the context when beans of those types exist.
 */
package de.zenlevio.crudular.springbootstarter

import kotlin.streams.asSequence
import org.jooq.ConnectionProvider
import org.jooq.DSLContext
import org.jooq.ExecuteListenerProvider
import org.jooq.ExecutorProvider
import org.jooq.RecordListenerProvider
import org.jooq.RecordMapperProvider
import org.jooq.RecordUnmapperProvider
import org.jooq.TransactionListenerProvider
import org.jooq.TransactionProvider
import org.jooq.VisitListenerProvider
import org.jooq.conf.Settings
import org.jooq.impl.DataSourceConnectionProvider
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultDSLContext
import org.jooq.impl.DefaultExecuteListenerProvider
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties
import org.springframework.boot.jooq.autoconfigure.ExceptionTranslatorExecuteListener
import org.springframework.boot.jooq.autoconfigure.JooqProperties
import org.springframework.boot.jooq.autoconfigure.SpringTransactionProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.annotation.Order
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy
import org.springframework.jdbc.support.JdbcTransactionManager
import org.springframework.transaction.PlatformTransactionManager
import javax.sql.DataSource

/**
 * Use this with e.g. HikariConfiguration to get a functioning JooqRepo for jOOQ
 */
@Configuration
class JooqConfiguration {

    /**
     * Bound from crudular.repo.default.jooq; its dialect setting is read when the jOOQ
     * Configuration is built.
     */
    @Bean("crudular.repo.default.jooqProperties")
    @Qualifier("default")
    @ConfigurationProperties("crudular.repo.default.jooq")
    @ConditionalOnMissingBean
    fun jooqProperties(): JooqProperties =
        JooqProperties()

    /**
     * Bound from crudular.repo.default.datasource and consumed by whichever DataSource method is
     * active.
     */
    @Bean("crudular.repo.default.dataSourceProperties")
    @Qualifier("default")
    @ConfigurationProperties("crudular.repo.default.datasource")
    @ConditionalOnMissingBean
    fun dataSourceProperties(): DataSourceProperties =
        DataSourceProperties()

    /**
     * The manager and the connection provider must wrap the same DataSource, or jOOQ connections
     * would not be the ones bound to the manager's transactions.
     */
    @Bean("crudular.repo.default.transactionManager")
    @Qualifier("default")
    fun transactionManager(
        @Qualifier("default") dataSource: DataSource,
    ): PlatformTransactionManager =
        JdbcTransactionManager(dataSource)

    /**
     * Lets jOOQ's own transaction API delegate to the Spring transaction manager above.
     */
    @Bean("crudular.repo.default.transactionProvider")
    @Qualifier("default")
    fun transactionProvider(
        @Qualifier("default") transactionManager: PlatformTransactionManager,
    ): TransactionProvider
    {
        return SpringTransactionProvider(transactionManager)
    }

    /**
     * While a Spring transaction is active, the proxy returns the connection bound to it. Without
     * the proxy, each jOOQ query would fetch its own connection outside the transaction.
     */
    @Bean("crudular.repo.default.dataSourceConnectionProvider")
    @Qualifier("default")
    fun dataSourceConnectionProvider(
        @Qualifier("default") dataSource: DataSource
    ): ConnectionProvider =
        DataSourceConnectionProvider(
            TransactionAwareDataSourceProxy(dataSource)
        )

    /**
     * Order(0) puts this listener early in the ordered stream of ExecuteListenerProvider beans,
     * where it translates SQL exceptions into Spring DataAccessExceptions.
     */
    @Bean("crudular.repo.default.jooqExceptionTranslator")
    @Qualifier("default")
    @Order(0)
    fun jooqExceptionTranslator(): ExecuteListenerProvider =
        DefaultExecuteListenerProvider(ExceptionTranslatorExecuteListener.DEFAULT)

    @Bean("crudular.repo.default.jooqConfiguration")
    @Qualifier("default")
    fun jooqConfiguration(
        @Qualifier("default") properties: JooqProperties,
        @Qualifier("default") connectionProvider: ConnectionProvider,
        @Qualifier("default") dataSource: DataSource,
        @Qualifier("default") transactionProvider: ObjectProvider<TransactionProvider>,
        recordMapperProvider: ObjectProvider<RecordMapperProvider>,
        recordUnmapperProvider: ObjectProvider<RecordUnmapperProvider>,
        settings: ObjectProvider<Settings>,
        recordListenerProviders: ObjectProvider<RecordListenerProvider>,
        executeListenerProviders: ObjectProvider<ExecuteListenerProvider>,
        visitListenerProviders: ObjectProvider<VisitListenerProvider>,
        transactionListenerProviders: ObjectProvider<TransactionListenerProvider>,
        executorProvider: ObjectProvider<ExecutorProvider>,
        ): org.jooq.Configuration
    {
        // Values are applied one after another onto a fresh DefaultConfiguration, so anything not
        // set keeps jOOQ's defaults.
        val configuration = DefaultConfiguration()
        // Uses the configured dialect when one is set and otherwise detects it from the
        // DataSource's connection metadata.
        configuration.set(properties.determineSqlDialect(dataSource))
        configuration.set(connectionProvider)
        // Each ifAvailable call sets the value only when a matching bean exists; the transaction
        // provider is restricted to the qualified bean defined above.
        transactionProvider.ifAvailable(configuration::set)
        recordMapperProvider.ifAvailable(configuration::set)
        recordUnmapperProvider.ifAvailable(configuration::set)
        // A Settings bean replaces the default settings here, and the optimistic-locking flag
        // below is added on top of whichever settings are present.
        settings.ifAvailable(configuration::set)
        executorProvider.ifAvailable(configuration::set)
        // orderedStream sorts the beans by Order/Ordered before they are spread into the vararg
        // setter; no beans gives an empty array.
        configuration.set(*recordListenerProviders.orderedStream().asSequence().toList().toTypedArray())
        configuration.set(*executeListenerProviders.orderedStream().asSequence().toList().toTypedArray())
        configuration.set(*visitListenerProviders.orderedStream().asSequence().toList().toTypedArray())
        configuration.setTransactionListenerProvider(*transactionListenerProviders.orderedStream().asSequence().toList().toTypedArray())
        // Optimistic locking is enabled on executions through this configuration, on top of the
        // settings applied above.
        configuration.setSettings(configuration.settings().withExecuteWithOptimisticLocking(true))
        return configuration
    }

    /**
     * This DSLContext is the qualified one injected into the default JooqRepo.
     */
    @Bean("crudular.repo.default.dslContext")
    @Qualifier("default")
    fun dslContext(
        @Qualifier("default") configuration: org.jooq.Configuration,
    ): DSLContext
        = DefaultDSLContext(configuration)

}
