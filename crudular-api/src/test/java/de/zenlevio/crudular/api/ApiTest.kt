/*
 * Checks the api module's value types through assertions alone: CrudUri parsing and rendering,
 * CrudPermission strings and the permissions that satisfy them, the exposure DSL with its merge
 * and issues, ReadResultList paging, and FieldPatches replacement. Inputs come from the Item,
 * ItemKey and search classes of TestEntities. The tests share no state except the JVM default
 * locale, which one test changes and restores in a finally block.
 */
package de.zenlevio.crudular.api

import de.zenlevio.crudular.api.data.FieldPatch.Companion.set
import de.zenlevio.crudular.api.data.FieldPatches
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.rest.CrudUri
import de.zenlevio.crudular.api.rest.buildExposure
import de.zenlevio.crudular.api.rest.crudExposure
import de.zenlevio.crudular.api.security.CrudOperation
import de.zenlevio.crudular.api.security.CrudPermission
import de.zenlevio.crudular.api.security.CrudPermission.Companion.toPermission
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI
import java.util.Locale

class ApiTest {

    @Test
    fun `CrudUri goes from and to paths and URIs with an encoded key part`() {
        // The key segment is percent-decoded to "a/b c", so the encoded slash stays inside one key
        // part instead of splitting it, and the query value decodes to "x&y".
        val uri = CrudUri.of("/default/sample/a%2Fb%20c?pivot=x%26y")
        assertEquals(CrudUri("default", "sample", listOf("a/b c"), mapOf("pivot" to "x&y")), uri)
        // toPath leaves out the repo and encodes the key again, while toURI puts the repo in the
        // host position under the crudular scheme.
        assertEquals("/sample/a%2Fb%20c?pivot=x%26y", uri.toPath())
        assertEquals(URI("crudular://default/sample/a%2Fb%20c?pivot=x%26y"), uri.toURI())
        assertEquals(CrudUri("default", "sample", listOf("a b")), CrudUri.of(URI("crudular://default/sample/a%20b")))
        // Names are normalized, so "My Repo" becomes "my.repo" and "SampleType" becomes
        // "sample-type".
        assertEquals(CrudUri("my.repo", "sample-type"), CrudUri.of("My Repo", "SampleType"))
        // A parameter without "=" maps to an empty value, and a bare "?" yields no parameters at
        // all.
        assertEquals(mapOf("flag" to "", "pivot" to "x"), CrudUri.of("/default/sample?flag&pivot=x").params)
        assertEquals(emptyMap<String, String>(), CrudUri.of("/default/sample?").params)
        // Under the Turkish locale a default-locale lowercase of "I" gives a dotless i, so this
        // checks that "Inventory" and "Item" still become "inventory" and "item". The finally
        // block puts the old locale back for later tests.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr"))
        try {
            assertEquals(CrudUri("inventory", "item"), CrudUri.of("Inventory", "Item"))
        } finally {
            Locale.setDefault(locale)
        }
        // A path that has only a repo, and a URI with another scheme, both fail with
        // CrudularException.
        assertThrows<CrudularException> { CrudUri.of("/default") }
        assertThrows<CrudularException> { CrudUri.of(URI("http://default/sample")) }
    }

    @Test
    fun `CrudPermission strings and their sufficient permissions`() {
        assertEquals("PERMISSION_CRUD_SHOP_SAMPLE_READ", CrudPermission.of("shop", "Sample", CrudOperation.READ).toPermissionString())
        // "ALL" in the type position parses to the repo-wide permission. It is satisfied by itself
        // and by the strings that widen the operation, the repo or both, four in all.
        val permission = "PERMISSION_CRUD_SHOP_ALL_READ".toPermission()
        assertEquals(CrudPermission.of("shop", CrudOperation.READ), permission)
        assertEquals(
            setOf("PERMISSION_CRUD_SHOP_ALL_READ", "PERMISSION_CRUD_SHOP_ALL_ALL", "PERMISSION_CRUD_ALL_ALL_READ", "PERMISSION_CRUD_ALL_ALL_ALL"),
            permission.sufficientPermissions()
        )
        // A repo-only permission survives a round trip through its string.
        assertEquals(CrudPermission.of("shop"), CrudPermission.of("shop").toPermissionString().toPermission())
        // A string with one segment more than the prefix, repo, type and operation layout above is
        // rejected.
        assertThrows<CrudularException> { "PERMISSION_CRUD_MY_SHOP_ALL_READ".toPermission() }
    }

    @Test
    fun `exposure DSL builds, merges and reports its issues`() {
        // update(like = READ) copies READ's fields, so UPDATE gets "name". create(like = DELETE)
        // copies DELETE, which is never granted, so CREATE gets no fields and DELETE stays
        // refused.
        val first = crudExposure {
            entity<Item> {
                read(Item::name)
                update(like = CrudOperation.READ)
                create(like = CrudOperation.DELETE)
                searchCustom<ItemSearch>()
            }
        }.buildExposure()
        val item = first.entities.getValue(Item::class.java)
        assertEquals(setOf("name"), item.fieldNames(CrudOperation.UPDATE))
        assertEquals(emptySet<String>(), item.fieldNames(CrudOperation.CREATE))
        assertEquals(ItemSearch::class.java, item.primarySearch)
        assertEquals(false, item.grants(CrudOperation.DELETE))
        assertEquals(1, first.issues.size)

        // The merge unions the read fields to name and size. The two exposures name different
        // custom searches, so the merged entry has no primary search and the merge adds a second
        // issue.
        val second = crudExposure { entity<Item> { read(Item::size); searchCustom<OtherItemSearch>() } }.buildExposure()
        val merged = first.merge(second).entities.getValue(Item::class.java)
        assertEquals(setOf("name", "size"), merged.fieldNames(CrudOperation.READ))
        assertNull(merged.primarySearch)
        assertEquals(2, first.merge(second).issues.size)
    }

    @Test
    fun `ReadResultList pages by pageSize and jitter and names the next pivot`() {
        // With seven results, pageSize 5 and jitter 2, the page is cut to five and the sixth key
        // becomes the next pivot. With six results the whole list is kept and there is no next
        // page. A negative pageSize gives no pivot.
        val results = (1..7).map { ReadResult<Item, ItemKey>(Item("i$it")) }
        val page = ReadResultList.of(pageSize = 5, jitter = 2, list = results)
        assertEquals(5, page.size)
        assertEquals(ItemKey("i6"), page.nextPagePivot)
        val last = ReadResultList.of(pageSize = 5, jitter = 2, list = results.take(6))
        assertEquals(6, last.size)
        assertEquals(false, last.hasNext)
        assertNull(ReadResultList.of(pageSize = -1, list = results).nextPagePivot)
    }

    @Test
    fun `FieldPatches replace a patch of the same property`() {
        // Adding a patch for a property that is already present replaces the old patch, so the
        // size stays 2 and name holds "b".
        val patches = FieldPatches(Item::name.set("a"), Item::size.set(1)) + Item::name.set("b")
        assertEquals(2, patches.size)
        assertEquals("b", patches[Item::name]?.value)
        assertEquals(1, patches[Item::size]?.value)
    }
}
