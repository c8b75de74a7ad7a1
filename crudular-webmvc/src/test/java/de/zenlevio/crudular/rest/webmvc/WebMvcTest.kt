/*
 * Exercises the Web MVC layer without a server. It covers the parser that turns request data into
 * entities, patches, keys, searches and expands, the HAL builder that renders results, and the
 * controller advice's choice of status. The fixtures are built directly from a meta-model scanned
 * over the Pets model package and share one CrudRestProperties, so switching illegal-property
 * handling in a test changes how the parser behaves later in that test. Rendering goes through the
 * shared Jackson mapper into a JSON tree, which the tests query by link and field name.
 */
package de.zenlevio.crudular.rest.webmvc

import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.data.ReadResultList
import de.zenlevio.crudular.api.data.Search
import de.zenlevio.crudular.api.repo.CrudRepoRequestException
import de.zenlevio.crudular.api.rest.CrudRestException
import de.zenlevio.crudular.meta.CrudMetaModel
import de.zenlevio.crudular.rest.CrudRestHalExtensions
import de.zenlevio.crudular.rest.CrudRestProperties
import de.zenlevio.crudular.rest.CrudUriService
import de.zenlevio.crudular.rest.IllegalPropertiesBehavior
import de.zenlevio.crudular.rest.webmvc.hal.HalBuilder
import de.zenlevio.crudular.rest.webmvc.handler.RestEntityParser
import de.zenlevio.crudular.rest.webmvc.model.OwnerKey
import de.zenlevio.crudular.rest.webmvc.model.Pet
import de.zenlevio.crudular.rest.webmvc.model.PetKey
import de.zenlevio.crudular.rest.webmvc.model.PetSearch
import de.zenlevio.utils.jackson.MAPPER
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import org.springframework.http.HttpStatus
import org.springframework.web.ErrorResponseException
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.client.HttpClientErrorException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

class WebMvcTest {

    /**
     * The types known to these tests are those declared in this one package, Owner and Pet.
     */
    private val model = CrudMetaModel(listOf("de.zenlevio.crudular.rest.webmvc.model"))
    private val pets = model.typeOf(Pet::class.java)
    private val properties = CrudRestProperties()
    private val uriService = CrudUriService(model)
    /**
     * The parser gets the same properties object that the illegal-properties test later changes.
     */
    private val parser = RestEntityParser(MAPPER, uriService, properties)
    /**
     * Built with all five extension lists empty.
     */
    private val halBuilder = HalBuilder(properties, uriService, CrudRestHalExtensions(emptyList(), emptyList(), emptyList(), emptyList(), emptyList()))

    /**
     * The cast assumes each text is a JSON object, as every body passed here is.
     */
    private fun json(text: String) = MAPPER.readTree(text) as ObjectNode

    private fun render(document: Any): JsonNode = MAPPER.valueToTree(document)

    @Test
    fun `the parser turns bodies, path variables and query parameters into entities, patches, keys, searches and expands`() {
        // A reference arrives as a crudular URI naming repository, type and key, and parses into
        // that type's key, here OwnerKey of anna.
        assertEquals(
            Pet("rex", OwnerKey("anna"), 3),
            parser.entity(pets, json("""{"name":"rex","owner":"crudular://default/owner/anna","age":3}""")),
        )
        // Patches are looked up by Kotlin property; the body sets age to 4.
        val patches = parser.patches(pets, json("""{"age":4}"""))
        assertEquals(4, patches[Pet::age]?.value)
        // The key is read from the path-variable map, here from name_0.
        assertEquals(PetKey("rex"), parser.key(pets, mapOf("name_0" to "rex")))

        val search = parser.search(
            pets,
            mapOf("nameStartsWith" to "r", "pageSize" to "5+2", "pivotKey" to "crudular://default/pet/rex", "orderBy" to "age-,name"),
        ) as PetSearch
        // The pageSize value 5+2 splits into page size 5 and jitter 2, and the pivotKey URI parses
        // into PetKey of rex.
        assertEquals(listOf("r", 5, 2, PetKey("rex")), listOf(search.nameStartsWith, search.pageSize, search.jitter, search.pivotKey))
        // An order given without a sign comes back with a plus, so name renders as name+ while
        // age- stays as written.
        assertEquals(listOf("age-", "name+"), search.orderBy!!.map { it.rest(model) })
        // Expand paths are keyed by property path, here owner.
        assertEquals(listOf("owner"), parser.expand(pets, mapOf("expand" to listOf("owner")))!!.paths.keys.toList())
        // A pivot URI for the owner type is refused, since PetSearch's pivotKey is a PetKey.
        assertThrows<CrudRestException> { parser.search(pets, mapOf("pivotKey" to "crudular://default/owner/anna")) }
    }

    @Test
    fun `illegal properties are ignored or refused as configured`() {
        // With default properties, the unknown bogus field raises nothing.
        assertDoesNotThrow { parser.entity(pets, json("""{"name":"rex","bogus":1}""")) }
        // From here on, the same parser refuses unknown properties.
        properties.illegalProperties = IllegalPropertiesBehavior.FAIL
        val refused = assertThrows<CrudRestException> { parser.entity(pets, json("""{"name":"rex","bogus":1}""")) }
        assertEquals(400, refused.httpStatus)
        // An orderBy naming no property of Pet is refused as well.
        assertThrows<CrudRestException> { parser.search(pets, mapOf("orderBy" to "bogus")) }
    }

    @Test
    fun `a read renders its self link and reference links, the not-served href for a type without items`() {
        // The rendered document holds the entity's own properties beside its _links.
        val read = render(halBuilder.forRead(pets, ReadResult(Pet("rex", OwnerKey("anna"), 3))))
        assertEquals("rex", read["name"].asText())
        assertEquals("/crud/v1/default/pet/rex", read["_links"]["self"]["href"].asText())
        // Each link carries both an HTTP path under /crud/v1 and a crudular URI for the same key.
        assertEquals("crudular://default/pet/rex", read["_links"]["self"]["uri"].asText())
        // A reference link is keyed by the search URL of the referenced type, filtered by the
        // referring property, here via=owner.
        val owner = read["_links"]["/crud/v1/default/owner?via=owner"]
        // Owner turns on only create and search, so it has no item endpoint. The href falls back
        // to /crud/v1/not-served while the uri still names anna.
        assertEquals("/crud/v1/not-served", owner["href"].asText())
        assertEquals("crudular://default/owner/anna", owner["uri"].asText())
    }

    @Test
    fun `a search renders its results with result, next and first page links, a delete its count`() {
        // Three results for a page size of 2 with jitter 1, so the third result lies beyond the
        // page.
        val results = listOf("b", "c", "d").map { ReadResult<Pet, PetKey>(Pet(it)) }
        val search = PetSearch(nameStartsWith = "x", pageSize = 2, jitter = 1, pivotKey = PetKey("a"))
        val page = render(halBuilder.forSearch(pets, search, ReadResultList.of(2, 1, results)))
        val links = page["_links"]
        // The next link keeps the filter and page size and adds the third result, d, as a
        // URL-encoded pivotKey. The + in 2+1 becomes %2B.
        assertEquals("/crud/v1/default/pet?nameStartsWith=x&pageSize=2%2B1&pivotKey=crudular%3A%2F%2Fdefault%2Fpet%2Fd", links["next"]["href"].asText())
        // The first link drops the current search's pivotKey of a.
        assertEquals("/crud/v1/default/pet?nameStartsWith=x&pageSize=2%2B1", links["first"]["href"].asText())
        // Only the two results within the page size are embedded.
        assertEquals(2, page["_embedded"].first().size())
        // With more than one result, the result link is an array of hrefs.
        assertEquals(listOf("/crud/v1/default/pet/b", "/crud/v1/default/pet/c"), links["result"].findValuesAsString("href"))
        // With a single result, the result link renders as one object, read directly by href.
        val single = render(halBuilder.forSearch(pets, search, ReadResultList.of(2, 1, results.take(1))))
        assertEquals("/crud/v1/default/pet/b", single["_links"]["result"]["href"].asText())

        // A delete renders its count under effected.
        val deleted = render(halBuilder.forDelete(pets, PetKey("a"), 1))
        assertEquals(1, deleted["effected"].asInt())
    }

    @Test
    fun `the advice picks the status in the order its KDoc gives`() {
        val advice = CrudControllerAdvice()
        // ErrorResponseException and CrudRestException give their own status,
        // HttpClientErrorException gives its status code, and CrudRepoRequestException maps to
        // 400.
        assertEquals(409, advice.getHttpStatus(ErrorResponseException(HttpStatus.CONFLICT)))
        assertEquals(418, advice.getHttpStatus(CrudRestException(418, "teapot")))
        assertEquals(404, advice.getHttpStatus(HttpClientErrorException(HttpStatus.NOT_FOUND)))
        assertEquals(400, advice.getHttpStatus(CrudRepoRequestException("bad")))
        // A @ResponseStatus annotation on the exception class wins over a CrudRestException it
        // wraps, so Gone gives 410, not 418.
        assertEquals(410, advice.getHttpStatus(Gone(CrudRestException(418, "inner"))))
        // Without such an annotation the status is found through the cause, so a wrapped
        // CrudRestException gives 418 and a wrapped repository request exception gives 400.
        assertEquals(418, advice.getHttpStatus(RuntimeException(CrudRestException(418, "inner"))))
        assertEquals(400, advice.getHttpStatus(RuntimeException(CrudRepoRequestException("inner"))))
        // Anything not matched by the rules above falls back to 500.
        assertEquals(500, advice.getHttpStatus(IllegalStateException("boom")))
        // The problem details carry the same status the advice picks.
        assertEquals(404, advice.toProblemDetails(HttpClientErrorException(HttpStatus.NOT_FOUND)).status)
    }

    /**
     * Annotated with GONE so the precedence of the annotation over its cause can be checked.
     */
    @ResponseStatus(HttpStatus.GONE)
    class Gone(cause: Throwable) : RuntimeException(cause)
}
