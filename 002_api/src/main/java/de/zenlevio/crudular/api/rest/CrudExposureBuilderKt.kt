@file:JvmName("CrudExposureBuilderKt")

package de.zenlevio.crudular.api.rest

/** Returns [declaration] as is, so an exposure can be declared inline. */
public fun crudExposure(declaration: CrudExposureDeclaration): CrudExposureDeclaration = declaration

/** Runs this declaration against a fresh [CrudExposureBuilder] and builds the resulting [CrudExposure]. */
public fun CrudExposureDeclaration.buildExposure(): CrudExposure =
    CrudExposureBuilder().apply { declare() }.build()
