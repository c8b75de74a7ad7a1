/*
 * Wires the crud meta model and the beans built on it through Spring Boot auto-configuration.
 * Configured packages and the merged exposure declarations produce the meta model. The repository,
 * service and URI beans build on the MetaModel bean, and enabled verifications are gathered into
 * one MetaModelVerification that checks it. Repository configuration happens in the nested After
 * configuration as a side effect of creating the ReposConfigured bean; verification takes that
 * bean as a parameter, so repositories are configured before verify runs.
 */
package de.zenlevio.crudular.springbootstarter

import de.zenlevio.crudular.api.meta.MetaModel
import de.zenlevio.crudular.api.repo.CrudRepository
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import de.zenlevio.crudular.api.rest.CrudExposure
import de.zenlevio.crudular.api.rest.CrudExposureDeclaration
import de.zenlevio.crudular.api.rest.buildExposure
import de.zenlevio.crudular.api.service.CrudService
import de.zenlevio.crudular.api.service.CrudServiceCreate
import de.zenlevio.crudular.api.service.CrudServiceDelete
import de.zenlevio.crudular.api.service.CrudServiceRead
import de.zenlevio.crudular.api.service.CrudServiceSearch
import de.zenlevio.crudular.api.service.CrudServiceUpdate
import de.zenlevio.crudular.meta.CrudMetaModel
import de.zenlevio.crudular.meta.CrudModelProperties
import de.zenlevio.crudular.meta.CrudModelVerification
import de.zenlevio.crudular.meta.DescriptorModelVerification
import de.zenlevio.crudular.meta.EntityFieldVerification
import de.zenlevio.crudular.meta.ExposureVerification
import de.zenlevio.crudular.meta.MetaModelVerification
import de.zenlevio.crudular.meta.MetaModelVerificationProperties
import de.zenlevio.crudular.meta.ReferencedTypeVerification
import de.zenlevio.crudular.meta.SearchModelVerification
import de.zenlevio.crudular.meta.SharedKeyVerification
import de.zenlevio.crudular.meta.UniqueNamesVerification
import de.zenlevio.crudular.repo.CrudRepositoryDelegator
import de.zenlevio.crudular.repo.RepositoryConfigurer
import de.zenlevio.crudular.repo.configureRepos
import de.zenlevio.crudular.rest.CrudUriService
import de.zenlevio.crudular.service.CrudServiceDelegator
import de.zenlevio.crudular.service.CrudServiceReplacements
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * The import registers the nested After configuration, which supplies the ReposConfigured bean
 * that metaModelVerification depends on.
 */
@AutoConfiguration
@Import(CrudBaseAutoConfiguration.After::class)
class CrudBaseAutoConfiguration {

    /**
     * Binds the crudular.model.* properties; crudMetaModel reads only its packages value.
     */
    @Bean
    @ConfigurationProperties(prefix = "crudular.model")
    fun crudModelProperties(): CrudModelProperties = CrudModelProperties()

    /**
     * The application's exposure declarations, merged; without any, the exposure narrows nothing.
     */
    @Bean
    fun crudExposure(declarations: List<CrudExposureDeclaration>): CrudExposure =
        declarations.map { it.buildExposure() }.fold(CrudExposure.CEILING, CrudExposure::merge)

    /**
     * The meta model covers the configured packages, limited by the merged exposure from
     * crudExposure.
     */
    @Bean
    fun crudMetaModel(properties: CrudModelProperties, exposure: CrudExposure): CrudMetaModel = CrudMetaModel(properties.packages, exposure)

    /**
     * Binds settings under the verification prefix; the enabled flags below are read by the bean
     * conditions.
     */
    @Bean
    @ConfigurationProperties(prefix = VERIFICATION)
    fun metaModelVerificationProperties(): MetaModelVerificationProperties = MetaModelVerificationProperties()

    /**
     * Each toggled verification is registered unless its flag is set to false; with no flag at all
     * it is on. For example, crudular.model.verification.shared-key-enabled=false leaves
     * SharedKeyVerification out of the list passed to metaModelVerification.
     */
    @Bean
    @ConditionalOnProperty(prefix = VERIFICATION, name = ["referenced-type-enabled"], matchIfMissing = true)
    fun referencedTypeVerification(): CrudModelVerification = ReferencedTypeVerification()

    @Bean
    @ConditionalOnProperty(prefix = VERIFICATION, name = ["shared-key-enabled"], matchIfMissing = true)
    fun sharedKeyVerification(): CrudModelVerification = SharedKeyVerification()

    @Bean
    @ConditionalOnProperty(prefix = VERIFICATION, name = ["search-model-enabled"], matchIfMissing = true)
    fun searchModelVerification(): CrudModelVerification = SearchModelVerification()

    @Bean
    @ConditionalOnProperty(prefix = VERIFICATION, name = ["unique-names-enabled"], matchIfMissing = true)
    fun uniqueNamesVerification(): CrudModelVerification = UniqueNamesVerification()

    /**
     * Receives every RepoValueMapper bean in the context.
     */
    @Bean
    @ConditionalOnProperty(prefix = VERIFICATION, name = ["entity-field-enabled"], matchIfMissing = true)
    fun entityFieldVerification(mappers: List<RepoValueMapper<*, *>>): CrudModelVerification = EntityFieldVerification(mappers)

    /**
     * Uses the replacements built by crudServiceReplacements.
     */
    @Bean
    @ConditionalOnProperty(prefix = VERIFICATION, name = ["descriptor-model-enabled"], matchIfMissing = true)
    fun descriptorModelVerification(replacements: CrudServiceReplacements): CrudModelVerification = DescriptorModelVerification(replacements)

    /**
     * Has no enable flag, so it joins the verification list in every context.
     */
    @Bean
    fun exposureVerification(exposure: CrudExposure): CrudModelVerification = ExposureVerification(exposure)

    /**
     * verify runs at bean creation time. reposConfigured is not used in the body; taking it as a
     * parameter makes Spring create it first, so repositories are configured before the model is
     * checked.
     */
    @Bean
    fun metaModelVerification(metaModel: MetaModel, properties: MetaModelVerificationProperties, verifications: List<CrudModelVerification>, reposConfigured: ReposConfigured): MetaModelVerification = MetaModelVerification(properties, verifications).also { it.verify(metaModel) }

    /**
     * An application-defined CrudRepository bean takes the place of this delegator.
     */
    @Bean
    @ConditionalOnMissingBean
    fun crudRepository(metaModel: MetaModel): CrudRepository {
        return CrudRepositoryDelegator(metaModel)
    }

    /**
     * Collects the application's per-operation service beans so the crud service and descriptor
     * verification can see them.
     */
    @Bean
    fun crudServiceReplacements(
        creates: List<CrudServiceCreate<*, *>>,
        reads: List<CrudServiceRead<*, *>>,
        searches: List<CrudServiceSearch<*, *, *>>,
        updates: List<CrudServiceUpdate<*, *>>,
        deletes: List<CrudServiceDelete<*, *>>,
    ): CrudServiceReplacements = CrudServiceReplacements(creates, reads, searches, updates, deletes)

    /**
     * The service draws on the meta model, the collected replacements and the repository, whether
     * that is the delegator or an application bean.
     */
    @Bean
    fun crudService(
        metaModel: MetaModel,
        replacements: CrudServiceReplacements,
        crudRepo: CrudRepository
    ): CrudService = CrudServiceDelegator(metaModel, replacements, crudRepo)

    @Bean
    fun uriService(metaModel: MetaModel): CrudUriService = CrudUriService(metaModel)

    companion object {
        // Prefix shared by the verification properties and each enable flag above.
        const val VERIFICATION = "crudular.model.verification"
    }

    @Configuration
    class After {
        /**
         * Returns the ReposConfigured singleton; configuring repositories with every
         * RepositoryConfigurer bean happens in also, as a side effect of creating this bean.
         */
        @Bean
        fun reposConfigured(metaModel: MetaModel, repositoryConfigurers: List<RepositoryConfigurer>): ReposConfigured = ReposConfigured
            .also { metaModel.configureRepos(repositoryConfigurers) }
    }
}
