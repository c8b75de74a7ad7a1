/*
 * Models a CRUD permission as an optional repository, entity type and operation, where null means
 * any. Permissions convert to and from strings shaped PERMISSION_CRUD_<repo>_<type>_<operation>,
 * with ALL written for null. The factories normalize names, and toPermission parses strings back.
 * sufficientPermissions lists each granted string that covers a requested permission, from the
 * exact match up to the global wildcard.
 */
package de.zenlevio.crudular.api.security

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.meta.MetaEntity
import de.zenlevio.crudular.api.meta.MetaType

/**
 * The constructor is private, so instances come only from the factories or toPermission; as a data
 * class, equality compares all three fields.
 */
data class CrudPermission private constructor(
    val repo: String?,
    val type: String?,
    val operation: String?
) {
    companion object {
        const val PREFIX = PERMISSION_PREFIX
        const val ALL = PERMISSION_ALL

        fun of(metaType: MetaType<*>, operation: CrudOperation? = null): CrudPermission {
            return of(metaType.entity, operation)
        }

        fun of(metaEntity: MetaEntity<*>, operation: CrudOperation? = null): CrudPermission {
            return of(metaEntity.repo, metaEntity.type.simpleName, operation)
        }

        /**
         * Both names are normalized, so of("my shop", "order") gives repo MYSHOP and type ORDER.
         */
        fun of(storage: String, type: String, operation: CrudOperation? = null): CrudPermission {
            return CrudPermission(normalize(storage), normalize(type), operation?.name)
        }

        fun of(storage: String, operation: CrudOperation): CrudPermission {
            return CrudPermission(normalize(storage), null, operation.name)
        }

        fun of(storage: String): CrudPermission {
            return CrudPermission(normalize(storage), null, null)
        }

        fun of(operation: CrudOperation): CrudPermission {
            return CrudPermission(null, null, operation.name)
        }

        fun of(): CrudPermission {
            return CrudPermission(null, null, null)
        }

        /**
         * Maps each ALL segment to null, so PERMISSION_CRUD_SHOP_ALL_READ gives repo SHOP, type
         * null and operation READ. Segments are not normalized, and an unknown operation name
         * makes valueOf throw.
         */
        fun String.toPermission(): CrudPermission {
            val parts = removePrefix("${PREFIX}_").split("_")
            if (parts.size == 3) {
                return CrudPermission(
                    repo = if (parts[0] == ALL) null else parts[0],
                    type = if (parts[1] == ALL) null else parts[1],
                    operation = if (parts[2] == ALL) null else CrudOperation.valueOf(parts[2]).name
                )
            } else {
                throw CrudularException("Not a valid permission string: $this")
            }
        }

        /**
         * Drops whitespace and non-word characters, then uppercases, so "my-repo" becomes MYREPO.
         */
        private fun normalize(s: String) = s.replace("[\\s\\W]".toRegex(), "").uppercase()
    }

    fun toPermissionString() = "${PREFIX}_${repo ?: ALL}_${type ?: ALL}_${operation ?: ALL}"
    override fun toString(): String {
        return this.toPermissionString()
    }

    /**
     * For repo SHOP, type ORDER and operation READ this yields SHOP_ORDER_READ, SHOP_ORDER_ALL,
     * SHOP_ALL_READ, SHOP_ALL_ALL, ALL_ALL_READ and ALL_ALL_ALL, each with the prefix. Type counts
     * only together with repo, and null entries are dropped.
     */
    fun sufficientPermissions(): Set<String> {
        return setOfNotNull(
            if (repo != null && type != null && operation != null) "${PREFIX}_${repo}_${type}_${operation}" else null,
            if (repo != null && type != null) "${PREFIX}_${repo}_${type}_$ALL" else null,
            if (repo != null && operation != null) "${PREFIX}_${repo}_${ALL}_$operation" else null,
            if (repo != null) "${PREFIX}_${repo}_${ALL}_${ALL}" else null,
            if (operation != null) "${PREFIX}_${ALL}_${ALL}_$operation" else null,
            "${PREFIX}_${ALL}_${ALL}_${ALL}"
        )
    }
}

const val PERMISSION_PREFIX = "PERMISSION_CRUD"
const val PERMISSION_ALL = "ALL"
