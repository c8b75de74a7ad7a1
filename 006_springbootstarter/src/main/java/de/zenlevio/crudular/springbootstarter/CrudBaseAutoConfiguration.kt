package de.zenlevio.crudular.springbootstarter

import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.repo.CrudRepository
import de.zenlevio.crudular.api.service.CrudService
import de.zenlevio.crudular.api.service.CrudServiceCreate
import de.zenlevio.crudular.api.service.CrudServiceDelete
import de.zenlevio.crudular.api.service.CrudServiceRead
import de.zenlevio.crudular.api.service.CrudServiceSearch
import de.zenlevio.crudular.api.service.CrudServiceUpdate
import de.zenlevio.crudular.meta.CrudMetaModel
import de.zenlevio.crudular.meta.CrudModelProperties
import de.zenlevio.crudular.meta.CrudModelVerification
import de.zenlevio.crudular.meta.MetaModelVerification
import de.zenlevio.crudular.meta.MetaModelVerificationProperties
import de.zenlevio.crudular.meta.ReferencedTypeVerification
import de.zenlevio.crudular.repo.CrudRepositoryDelegator
import de.zenlevio.crudular.repo.RepositoryConfigurer
import de.zenlevio.crudular.repo.configureRepos
import de.zenlevio.crudular.rest.CrudUriService
import de.zenlevio.crudular.service.CrudServiceDelegator
import de.zenlevio.crudular.service.CrudServiceReplacements
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

@AutoConfiguration
@Import(CrudBaseAutoConfiguration.After::class)
class CrudBaseAutoConfiguration {

    @Bean
    @ConfigurationProperties(prefix = "crudular.model")
    fun crudModelProperties(): CrudModelProperties = CrudModelProperties()

    /**
     * The package list comes from the crudular.model properties bound on the bean above.
     */
    @Bean
    fun crudMetaModel(properties: CrudModelProperties): CrudMetaModel = CrudMetaModel(properties.packages)

    @Bean
    @ConfigurationProperties(prefix = "crudular.model.verification")
    fun metaModelVerificationProperties(): MetaModelVerificationProperties = MetaModelVerificationProperties()

    @Bean
    fun referencedTypeVerification(): CrudModelVerification = ReferencedTypeVerification()

    /**
     * Taking ReposConfigured as a parameter forces the repos to be configured before verify runs;
     * the parameter is otherwise unused. Verification runs eagerly at bean creation, so a failing
     * check stops context startup.
     */
    @Bean
    fun metaModelVerification(metaModel: MetaModel, properties: MetaModelVerificationProperties, verifications: List<CrudModelVerification>, reposConfigured: ReposConfigured): MetaModelVerification = MetaModelVerification(properties, verifications).also { it.verify(metaModel) }

    /**
     * Backs off when the application defines its own CrudRepository; crudService then receives
     * that one instead of the delegator.
     */
    @Bean
    @ConditionalOnMissingBean
    fun crudRepository(metaModel: MetaModel): CrudRepository {
        return CrudRepositoryDelegator(metaModel);
    }

    /**
     * Each list holds every bean of that operation type and is empty when none exist; they are
     * handed to the delegator as replacements for the matching operations.
     */
    @Bean
    fun crudService(
        metaModel: MetaModel,
        creates: List<CrudServiceCreate<*, *>>,
        reads: List<CrudServiceRead<*, *>>,
        searches: List<CrudServiceSearch<*, *, *>>,
        updates: List<CrudServiceUpdate<*, *>>,
        deletes: List<CrudServiceDelete<*, *>>,
        crudRepo: CrudRepository
    ): CrudService = CrudServiceDelegator(metaModel, CrudServiceReplacements(creates, reads, searches, updates, deletes), crudRepo)

    @Bean
    fun uriService(metaModel: MetaModel): CrudUriService = CrudUriService(metaModel)

    @Configuration
    class After {
        // Returns the ReposConfigured sentinel only after configureRepos has run over every
        // RepositoryConfigurer bean, so any bean depending on it sees configured repos. An empty
        // configurer list still yields the sentinel.
        @Bean
        fun reposConfigured(metaModel: MetaModel, repositoryConfigurers: List<RepositoryConfigurer>): ReposConfigured = ReposConfigured
            .also { configureRepos(metaModel, repositoryConfigurers) }
    }
}
