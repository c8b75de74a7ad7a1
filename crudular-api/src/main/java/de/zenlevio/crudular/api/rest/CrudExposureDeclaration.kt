package de.zenlevio.crudular.api.rest

/**
 * A resource-exposure declaration, run against a [CrudExposureBuilder] to declare its
 * entities, extension state and issues.
 */
public fun interface CrudExposureDeclaration {
    /**
     * Extension receiver lets a lambda declaration call builder members directly.
     */
    public fun CrudExposureBuilder.declare()
}
