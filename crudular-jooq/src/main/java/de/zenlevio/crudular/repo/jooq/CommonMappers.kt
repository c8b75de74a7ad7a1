/*
 * Defines ten ready-made RepoValueMapper objects: arrays to lists, enums and UUIDs to and from
 * strings, and several date-time types to and from Instant. Each object passes its source class,
 * target class, order and read/write flags to the base constructor and overrides only map and
 * applicable. Conversions between an Instant and a type without an offset of its own go through
 * ZoneId.systemDefault(), so their results depend on the JVM's default time zone.
 */
package de.zenlevio.crudular.repo.jooq

import de.zenlevio.crudular.api.meta.MetaField
import de.zenlevio.crudular.api.repo.mapper.RepoValueMapper
import java.io.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

object CommonMappers {
    val ARRAY__LIST: RepoValueMapper<Array<Any>, List<*>> =
        object : RepoValueMapper<Array<Any>, List<*>>(Array<Any>::class.java, List::class.java, order = Int.MAX_VALUE, read = true, write = false) {
            // value.toList() copies the elements, so later changes to the array do not show in the
            // returned list.
            override fun map(value: Array<Any>, metaField: MetaField): List<*> = value.toList()

            override fun applicable(value: Array<Any>, metaField: MetaField): Boolean = true
        }

    val STRING__ENUM: RepoValueMapper<String, Enum<*>> =
        object : RepoValueMapper<String, Enum<*>>(String::class.java, Enum::class.java, order = Int.MAX_VALUE, read = true, write = false) {
            // Requires metaField.type to be an enum class; for any other class getEnumConstants
            // returns null and the cast throws. Matching on name is exact and case-sensitive, so
            // with constants ACTIVE and INACTIVE the string "ACTIVE" maps to ACTIVE, while
            // "active" or an unknown name yields null.
            override fun map(value: String, metaField: MetaField): Enum<*>? {
                @Suppress("UNCHECKED_CAST")
                return (metaField.type.enumConstants as Array<Enum<*>>).firstOrNull { it.name == value }
            }

            override fun applicable(value: String, metaField: MetaField): Boolean = true
        }

    val ENUM__STRING: RepoValueMapper<Enum<*>, String> =
        object : RepoValueMapper<Enum<*>, String>(Enum::class.java, String::class.java, order = Int.MAX_VALUE, read = false, write = true) {
            // Uses name rather than toString, so an enum that overrides toString still maps back
            // through STRING__ENUM.
            override fun map(value: Enum<*>, metaField: MetaField): String? {
                return value.name
            }

            override fun applicable(value: Enum<*>, metaField: MetaField): Boolean = true
        }

    val STRING__UUID: RepoValueMapper<String, UUID> =
        object : RepoValueMapper<String, UUID>(String::class.java, UUID::class.java, order = Int.MAX_VALUE, read = true, write = false) {
            // UUID.fromString throws IllegalArgumentException on a malformed string instead of
            // returning null.
            override fun map(value: String, metaField: MetaField): UUID? {
                return UUID.fromString(value)
            }

            override fun applicable(value: String, metaField: MetaField): Boolean = true
        }

    val UUID__STRING: RepoValueMapper<UUID, String> =
        object : RepoValueMapper<UUID, String>(UUID::class.java, String::class.java, order = Int.MAX_VALUE, read = false, write = true) {
            // Produces the 36-character lowercase hyphenated form, which STRING__UUID parses back
            // to an equal UUID.
            override fun map(value: UUID, metaField: MetaField): String? {
                return value.toString()
            }

            override fun applicable(value: UUID, metaField: MetaField): Boolean = true
        }

    val OFFSET_DATE_TIME__INSTANT: RepoValueMapper<OffsetDateTime, Instant> =
        object : RepoValueMapper<OffsetDateTime, Instant>(OffsetDateTime::class.java, Instant::class.java, order = Int.MAX_VALUE, read = true, write = false) {
            // The offset is dropped, so 10:00+02:00 and 08:00Z on the same day give the same
            // Instant.
            override fun map(value: OffsetDateTime, metaField: MetaField): Instant? {
                return value.toInstant()
            }

            override fun applicable(value: OffsetDateTime, metaField: MetaField): Boolean = true
        }

    val LOCAL_DATE_TIME__INSTANT: RepoValueMapper<LocalDateTime, Instant> =
        object : RepoValueMapper<LocalDateTime, Instant>(LocalDateTime::class.java, Instant::class.java, order = Int.MAX_VALUE, read = true, write = false) {
            override fun map(value: LocalDateTime, metaField: MetaField): Instant? {
                // The wall-clock value is read as default-zone time, so the same stored value
                // gives different instants on JVMs with different default zones; a time inside a
                // daylight-saving gap is moved forward by the gap's length, and in an overlap the
                // earlier offset is used.
                return value.atZone(ZoneId.systemDefault()).toInstant()  // TODO vs ZoneOffset.UTC?
            }

            override fun applicable(value: LocalDateTime, metaField: MetaField): Boolean = true
        }

    val LOCAL_DATE__INSTANT: RepoValueMapper<LocalDate, Instant> =
        object : RepoValueMapper<LocalDate, Instant>(LocalDate::class.java, Instant::class.java, order = Int.MAX_VALUE, read = true, write = false) {
            override fun map(value: LocalDate, metaField: MetaField): Instant? {
                // Maps to the start of the day in the default zone; if midnight falls in a
                // daylight-saving gap, atStartOfDay uses the first valid time of that day.
                return value.atStartOfDay(ZoneId.systemDefault()).toInstant()  // TODO vs ZoneOffset.UTC?
            }

            override fun applicable(value: LocalDate, metaField: MetaField): Boolean = true
        }

    val INSTANT__LOCAL_DATE_TIME: RepoValueMapper<Instant, LocalDateTime> =
        object : RepoValueMapper<Instant, LocalDateTime>(Instant::class.java, LocalDateTime::class.java, order = Int.MAX_VALUE, read = false, write = true) {
            // Reverses LOCAL_DATE_TIME__INSTANT with the same default zone, so a round trip
            // returns the original value except for times inside a gap or the later occurrence in
            // an overlap.
            override fun map(value: Instant, metaField: MetaField): LocalDateTime? {
                return value.atZone(ZoneId.systemDefault())?.toLocalDateTime()
            }

            override fun applicable(value: Instant, metaField: MetaField): Boolean = true
        }

    val INSTANT__OFFSET_DATE_TIME: RepoValueMapper<Instant, OffsetDateTime> =
        object : RepoValueMapper<Instant, OffsetDateTime>(Instant::class.java, OffsetDateTime::class.java, order = Int.MAX_VALUE, read = false, write = true) {
            // The offset written is the default zone's offset at that instant, so instants on
            // either side of a daylight-saving change carry different offsets, such as +01:00 and
            // +02:00.
            override fun map(value: Instant, metaField: MetaField): OffsetDateTime? {
                return OffsetDateTime.ofInstant(value, ZoneId.systemDefault()) // TODO write as UTC or back in LocalDateTime and default time zone?
            }

            override fun applicable(value: Instant, metaField: MetaField): Boolean = true
        }

    /**
     * Lists each mapper above once; all share order Int.MAX_VALUE and an applicable that accepts
     * any value, so they differ only in their class pair and read/write flags.
     */
    val COMMON_MAPPERS: List<RepoValueMapper<out Serializable, out Any>> = listOf(
        ARRAY__LIST,
        STRING__ENUM,
        ENUM__STRING,
        STRING__UUID,
        UUID__STRING,
        OFFSET_DATE_TIME__INSTANT,
        LOCAL_DATE_TIME__INSTANT,
        LOCAL_DATE__INSTANT,
        INSTANT__LOCAL_DATE_TIME,
        INSTANT__OFFSET_DATE_TIME,
    )
}
