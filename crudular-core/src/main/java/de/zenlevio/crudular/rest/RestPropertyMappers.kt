/*
 * Converts request strings into typed values through a shared registry of parser functions keyed
 * by class. getMapper picks the registry key, folding every array type to Object[] and every enum
 * to Enum. It then wraps the parser it finds into a one-argument function, or returns the string
 * unchanged when no parser matches. registerMapper adds or replaces entries, but a function
 * already returned by getMapper keeps the parser it was built with.
 */
package de.zenlevio.crudular.rest

import de.zenlevio.crudular.api.meta.MetaField

import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object RestPropertyMappers {

    /**
     * Lookup is by exact class, so primitive and boxed forms are both listed. Parse failures such
     * as NumberFormatException propagate, and toBoolean yields false for anything but "true" in
     * any letter case.
     */
    private val _registeredMappers : MutableMap<Class<*>, (Class<*>, String) -> Any> = mutableMapOf( //@formatter:off
        java.util.UUID::class.java to                { _: Class<*>, v: String -> java.util.UUID.fromString(v) },
        java.time.Instant::class.java to             { _: Class<*>, v: String -> DateTimeFormatter.ISO_INSTANT.parse(v, Instant::from) },
        java.time.LocalDate::class.java to           { _: Class<*>, v: String -> DateTimeFormatter.ISO_DATE.parse(v, LocalDate::from) },
        java.time.OffsetDateTime::class.java to      { _: Class<*>, v: String -> OffsetDateTime.parse(v) },
        Int::class.java to                           { _: Class<*>, v: String -> v.toInt() },
        Int::class.javaObjectType to                 { _: Class<*>, v: String -> v.toInt() },
        java.lang.Integer::class.java to             { _: Class<*>, v: String -> v.toInt() },
        Integer::class.java to                       { _: Class<*>, v: String -> v.toInt() },
        Long::class.java to                          { _: Class<*>, v: String -> v.toLong() },
        Long::class.javaObjectType to                { _: Class<*>, v: String -> v.toLong() },
        Double::class.java to                        { _: Class<*>, v: String -> v.toDouble() },
        Double::class.javaObjectType to              { _: Class<*>, v: String -> v.toDouble() },
        BigInteger::class.java to                    { _: Class<*>, v: String -> v.toBigInteger() },
        BigDecimal::class.java to                    { _: Class<*>, v: String -> v.toBigDecimal() },
        Boolean::class.java to                       { _: Class<*>, v: String -> v.toBoolean() },
        Boolean::class.javaObjectType to             { _: Class<*>, v: String -> v.toBoolean() },
        Locale::class.java to                        { _: Class<*>, v: String -> Locale.forLanguageTag(v) },
        Enum::class.java to                          { c: Class<*>, v: String -> enumMapper(c, v) },
    ) //@formatter:on

    val registeredMappers: Map<Class<*>, (Class<*>, String) -> Any> = _registeredMappers

    fun getMapper(field: MetaField): ((String) -> Any) {
        return getMapper(field.type)
    }

    fun getMapper(clazz: Class<*>): ((String) -> Any) {
        val type = when {
            // Object[] has no default entry, so a String[] field, for example, gets its raw string
            // unless a mapper is registered for Object[].
            clazz.isArray -> Array<Any>::class.java
            clazz.isEnum -> Enum::class.java
            else -> clazz
        }
        return when (val mapper = registeredMappers[type]) {
            null -> { v: String -> v as Any }
            else -> { v: String -> mapper.invoke(clazz, v) as Any }
        }
    }

    fun enumMapper(type: Class<*>, value: String): Enum<*> {
        // Matches the constant name exactly and case-sensitively, so "RED" matches but "red" does
        // not; with no match the cast of null throws.
        return type.enumConstants.firstOrNull { (it as Enum<*>).name == value } as Enum<*>
    }

    /**
     * Registering under Enum or Object[] changes how every enum or array type is parsed.
     */
    fun <T : Any> registerMapper(clazz: Class<T>, mapper: (Class<*>, String) -> T) {
        _registeredMappers.put(clazz, mapper)
    }

    inline fun <reified T : Any> registerMapper(noinline mapper: (Class<*>, String) -> T) {
        registerMapper(T::class.java, mapper)
    }
}
