/*
 * Scans each given package for subtypes of T and returns only the concrete classes.
 */
package de.zenlevio.crudular.util

import java.lang.reflect.Modifier
import org.reflections.Reflections

inline fun <reified T> findSubclasses(vararg basePackages: String): List<Class<out T>> =
        basePackages.flatMap {
            Reflections(it).getSubTypesOf(T::class.java)
        }.filter {
            // Interfaces also carry the abstract modifier, so this drops them as well.
            !Modifier.isAbstract(it.modifiers)
        }
