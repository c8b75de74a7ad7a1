package de.zenlevio.crudular.api.rest

/**
 * The immutable result of building a [CrudExposureBuilder]: the entity exposures, the issues
 * found while building, and the frozen extension tables.
 *
 * @property entities The [EntityExposure] per entity type.
 * @property issues The [ExposureIssue]s raised during the build and by any [merge]s.
 * @property extensions The frozen per-key extension tables.
 */
public data class CrudExposure(
    val entities: Map<Class<*>, EntityExposure>,
    val issues: List<ExposureIssue>,
    val extensions: Extensions,
) {
    /**
     * Folds [other] into this exposure: entities of the same type are merged, the issues of
     * both sides and of the entity merges accumulate, and the extension tables are merged.
     */
    public fun merge(other: CrudExposure): CrudExposure {
        val mergeIssues = ArrayList<ExposureIssue>()
        val merged = LinkedHashMap<Class<*>, EntityExposure>()
        // Set union of the key sets keeps this exposure's types first, then types only in other,
        // so declaration order survives the merge.
        for (type in entities.keys + other.entities.keys) {
            val mine = entities[type]
            val theirs = other.entities[type]
            merged[type] =
                when {
                    // A type in the union is missing from at most one side, so theirs is non-null
                    // whenever mine is null.
                    mine == null -> theirs!!
                    theirs == null -> mine
                    else -> mine.merge(theirs) { mergeIssues.add(it) }
                }
        }
        // Issue order is fixed: this side's, then other's, then those raised by entity merges
        // here.
        return CrudExposure(
            entities = merged,
            issues = issues + other.issues + mergeIssues,
            extensions = extensions.merge(other.extensions),
        )
    }

    companion object {
        /** An exposure without entities, issues or extensions. */
        public val CEILING: CrudExposure = CrudExposure(emptyMap(), emptyList(), Extensions(emptyMap()))
    }
}
