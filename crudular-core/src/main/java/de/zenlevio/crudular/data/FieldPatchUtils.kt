/*
 * Applies field patches to entities and their keys by round-tripping through a polymorphic JSON
 * tree. The object is serialized to an ObjectNode, each patch value is written under its
 * property's name, and the tree is read back into the same runtime class.
 */
package de.zenlevio.crudular.data

import tools.jackson.databind.node.ObjectNode
import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.FieldPatch
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.utils.jackson.MAPPER_POLYMORPHIC
import de.zenlevio.utils.jackson.set
import de.zenlevio.utils.jackson.toPolyNode
import kotlin.reflect.full.memberProperties

object FieldPatchUtils {
    fun <E : HasBK<*>> E.set(vararg patches: FieldPatch<in E, *>): E {
        val json = this.toPolyNode() as ObjectNode
        // Patches are applied in order, so a later patch to the same property overwrites an
        // earlier one.
        for (patch in patches) {
            json[patch.property.name] = patch.value
        }
        return MAPPER_POLYMORPHIC.treeToValue(json, this::class.java)
    }

    fun <E : HasBK<*>> E.set(patches: FieldPatches<in E>): E = set(*patches.toTypedArray())

    fun <E : HasBK<K>, K : BK<*>> K.set(patches: FieldPatches<in E>): K {
        val fields = this::class.memberProperties
        val json = this.toPolyNode() as ObjectNode
        for (patch in patches) {
            // Only properties the key class has are written, so patches for other entity fields
            // are ignored here.
            if (fields.any { it.name == patch.property.name }) {
                json[patch.property.name] = patch.value
            }
        }
        return MAPPER_POLYMORPHIC.treeToValue(json, this::class.java)
    }
}
