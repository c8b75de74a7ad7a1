/*
 * Wires a default jOOQ-backed CRUD repository into a Spring Boot context, with every bean marked
 * by the "default" qualifier. JooqConfiguration is imported unconditionally and supplies the
 * DSLContext. The Hikari, PGSimple and Flyway configurations are imported only when their
 * libraries are on the classpath. One set of properties bound from crudular.repo.default feeds the
 * repository, its configurer and the model verification. The verification reuses the repository's
 * mappers, and the jOOQ Schema is looked up reflectively from the configured schema class.
 */
package de.zenlevio.crudular.springbootstarter

import com.zaxxer.hikari.HikariDataSource
import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.repo.CrudRepoAfterCreate
import de.zenlevio.crudular.api.repo.CrudRepoAfterUpdate
import de.zenlevio.crudular.api.repo.CrudRepoBeforeDelete
import de.zenlevio.crudular.api.repo.CRUD_REPO_DEFAULT
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.repo.CrudRepositoryListeners
import de.zenlevio.crudular.repo.RepoValueMappers
import de.zenlevio.crudular.repo.jooq.CommonMappers
import de.zenlevio.crudular.repo.jooq.CrudJooqProperties
import de.zenlevio.crudular.repo.jooq.JooqConfigurer
import de.zenlevio.crudular.repo.jooq.JooqRepo
import de.zenlevio.crudular.repo.jooq.verification.JooqModelVerification
import de.zenlevio.crudular.repo.jooq.verification.JooqSearchVerification
import de.zenlevio.crudular.service.CrudServiceReplacements
import org.flywaydb.core.Flyway
import org.jooq.DSLContext
import org.jooq.Schema
import org.postgresql.ds.PGSimpleDataSource
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import java.util.Locale

@AutoConfiguration
@Import(
    JooqConfiguration::class,
)
class CrudRepoJooqAutoConfiguration {

    /**
     * Each nested class gates one import on a class being present, so the imported configuration
     * is only processed when that library is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(HikariDataSource::class)
    @Import(HikariConfiguration::class)
    class UseHikari

    @Configuration
    @ConditionalOnClass(PGSimpleDataSource::class)
    @Import(PGSimpleConfiguration::class)
    class UsePGSimple

    @Configuration
    @ConditionalOnClass(Flyway::class)
    @Import(FlywayConfiguration::class)
    class UseFlyway

    /**
     * The single properties instance is injected by qualifier into the repo, the configurer and
     * the model verification, so all three see the same aliases and sequence name.
     */
    @Bean
    @Qualifier("default")
    @ConfigurationProperties("crudular.repo.default")
    fun crudJooqProperties(): CrudJooqProperties =
        CrudJooqProperties()

    /**
     * The mapper list is COMMON_MAPPERS followed by every RepoValueMapper bean in the context;
     * with no such beans only the common mappers remain.
     */
    @Bean
    @Qualifier("default")
    fun crudJooqRepo(
        mappers: List<RepoValueMapper<*, *>>,
        @Qualifier("default") properties: CrudJooqProperties,
        @Qualifier("default") dslContext: DSLContext,
    ): JooqRepo = JooqRepo(
        RepoValueMappers(CommonMappers.COMMON_MAPPERS + mappers),
        dslContext,
        properties.tableAlias,
        properties.keyAlias,
        properties.pivotAlias,
        properties.idSequenceName,
        properties.optimisticLocking,
    )

    /**
     * Every after-create, after-update and before-delete listener bean is gathered into one
     * CrudRepositoryListeners and bound to the repo under CRUD_REPO_DEFAULT; empty lists are
     * allowed.
     */
    @Bean
    @Qualifier("default")
    fun crudJooqRepoConfigurer(
        @Qualifier("default") properties: CrudJooqProperties,
        @Qualifier("default") jooqRepo: JooqRepo,
        creates: List<CrudRepoAfterCreate<*, *>>,
        updates: List<CrudRepoAfterUpdate<*, *>>,
        deletes: List<CrudRepoBeforeDelete<*, *>>,
    ): JooqConfigurer {
        return JooqConfigurer(
            CRUD_REPO_DEFAULT,
            jooqRepo,
            CrudRepositoryListeners(creates, updates, deletes),
            schema(properties.schemaClass),
            properties.tableAlias,
        )
    }

    /**
     * Created when the property is missing or has any value but false, so verification runs unless
     * it is explicitly switched off.
     */
    @Bean
    @Qualifier("default")
    @ConditionalOnProperty("crudular.repo.default.model-verification-enabled", matchIfMissing = true)
    fun crudJooqModelVerification(
        @Qualifier("default") properties: CrudJooqProperties,
        @Qualifier("default") jooqRepo: JooqRepo,
        replacements: CrudServiceReplacements,
    ): JooqModelVerification = JooqModelVerification(
        CRUD_REPO_DEFAULT,
        schema(properties.schemaClass),
        jooqRepo.mappers,
        properties.requireBaseKeyReferences,
        properties.idSequenceName,
        replacements,
    )

    /**
     * Same switch rule as the model verification, using search-verification-enabled.
     */
    @Bean
    @Qualifier("default")
    @ConditionalOnProperty("crudular.repo.default.search-verification-enabled", matchIfMissing = true)
    fun crudJooqSearchVerification(): JooqSearchVerification =
        JooqSearchVerification(CRUD_REPO_DEFAULT)

    /**
     * Reads a public static field named after the class's simple name in upper case, so a class
     * Public must expose a field PUBLIC. Locale.ROOT keeps the upper-casing independent of the
     * JVM's default locale. A missing field makes getField throw, and a field that is not a Schema
     * leads to the CrudularException.
     */
    private fun schema(clazz: Class<*>): Schema {
        val simpleName = clazz.simpleName
        return clazz
            .getField(simpleName.uppercase(Locale.ROOT))
            .get(null) as? Schema
            ?: throw CrudularException("Could not get jooq schema of $clazz.${simpleName.uppercase(Locale.ROOT)}")
    }
}
