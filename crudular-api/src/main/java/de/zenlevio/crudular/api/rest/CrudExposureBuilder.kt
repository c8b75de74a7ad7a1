package de.zenlevio.crudular.api.rest

import de.zenlevio.crudular.api.HasBK

/**
 * Collects the entity exposures, extension state and issues of an exposure declaration and
 * builds them into a [CrudExposure].
 */
@CrudDsl
public class CrudExposureBuilder {
    /**
     * Holds every declaration, duplicates included; build collapses them per type.
     */
    private val entries = ArrayList<EntityExposure>()
    private val frames = ArrayDeque<MutableList<EntityExposure>>()
    /**
     * Values are stored untyped; the key's type parameter is what extension relies on for the
     * unchecked cast.
     */
    private val extensions = LinkedHashMap<ExtensionKey<*>, Any>()
    private val issues = ArrayList<ExposureIssue>()

    /**
     * Declares the entity [E], configured by [block]. Issues reported by the entity builder
     * are recorded on this builder.
     */
    public inline fun <reified E : HasBK<*>> entity(crossinline block: EntityBuilder<E>.() -> Unit = {}) {
        // The entity builder reports through issue, so its problems land in this builder's issue
        // list.
        declare(EntityBuilder<E>(E::class.java, ::issue).apply(block).build())
    }

    /** Records [entry] and adds it to every open [capture] frame. */
    public fun declare(entry: EntityExposure) {
        entries += entry
        // Every open frame receives the entry, so an outer capture also sees declarations made
        // inside nested captures.
        frames.forEach { it += entry }
    }

    /**
     * Runs [block] and returns the entries declared while it runs. Captures may nest; an inner
     * capture collects its own block's declarations while the outer still collects the whole
     * region. The frame is removed however [block] exits.
     */
    public fun capture(block: CrudExposureBuilder.() -> Unit): List<EntityExposure> {
        // A fresh list per call, so nested captures never share entries.
        val frame = ArrayList<EntityExposure>()
        frames += frame
        try {
            block()
        } finally {
            // Removing in finally keeps frames balanced if block throws; otherwise later
            // declarations would leak into a stale frame.
            frames.removeLast()
        }
        return frame
    }

    /** The value held for [key] in the extension table, created with [init] on first use. */
    @Suppress("UNCHECKED_CAST")
    public fun <T : Any> extension(
        key: ExtensionKey<T>,
        init: () -> T,
    ): T = extensions.getOrPut(key) { init() } as T

    /** Records [issue] against the exposure being built, to be reported in [CrudExposure.issues]. */
    public fun issue(issue: ExposureIssue) {
        issues += issue
    }

    /** Merges the entries into a single [EntityExposure] per type (types keep declaration order),
     *  recording merge issues in [CrudExposure.issues], and freezes the extension tables behind
     *  the [Extensions] wrapper. */
    public fun build(): CrudExposure {
        val byType = LinkedHashMap<Class<*>, EntityExposure>()
        for (entry in entries) {
            // Later declarations of a type fold into the first one, which keeps its position;
            // merge conflicts go to issues.
            byType[entry.type] = byType[entry.type]?.merge(entry) { issues += it } ?: entry
        }
        return CrudExposure(
            entities = byType,
            issues = issues.toList(),
            extensions =
                Extensions(
                    extensions.mapValues { (_, value) ->
                        // extension builders left in the table are frozen into their built value
                        when (value) {
                            is ExtensionBuilder<*> -> value.build()
                            else -> value
                        }
                    },
                ),
        )
    }
}

/** Returns [declaration] as is, so an exposure can be declared inline. */
public fun crudExposure(declaration: CrudExposureDeclaration): CrudExposureDeclaration = declaration

/** Runs this declaration against a fresh [CrudExposureBuilder] and builds the resulting [CrudExposure]. */
public fun CrudExposureDeclaration.buildExposure(): CrudExposure =
    CrudExposureBuilder().apply { declare() }.build()
