/*
 * Runs the sample application on a random port against a local PostgreSQL database and drives its
 * REST interface over plain HTTP. Each test starts from an empty sample table, cleared through the
 * injected jOOQ context. It then sends JSON requests through call, which returns the status and
 * the parsed body. The tests cover the API root's links, create, read, paged search, rename by
 * patch, delete counts, refusal of unknown properties, and a start that fails model or jOOQ
 * verification. A nested test configuration supplies jOOQ settings, which the patch test then
 * checks on the context.
 */
package de.zenlevio.crudular.sample

import de.zenlevio.crudular.schema.generated.Tables.SAMPLE
import de.zenlevio.utils.exceptionMessages
import de.zenlevio.utils.jackson.MAPPER
import org.jooq.DSLContext
import org.jooq.conf.Settings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.SpringApplication
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.context.annotation.Bean
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * illegal-properties=FAIL makes the server refuse unknown body properties, which the 400 test
 * relies on. With RANDOM_PORT, the port must be read back from local.server.port.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [AppTest.DATABASE, "crudular.rest.illegal-properties=FAIL"],
)
class AppTest {

    /**
     * Filled with the port the embedded server picked; call builds every URL from it.
     */
    @Value("\${local.server.port}")
    private var port = 0

    /**
     * The context qualified default, matching the repository name default in the URLs.
     */
    @Autowired
    @Qualifier("default")
    private lateinit var dsl: DSLContext

    private val client = HttpClient.newHttpClient()

    @BeforeEach
    fun clear() {
        // Tests reuse names such as alpha and beta, so rows left by one test would change
        // another's results.
        dsl.deleteFrom(SAMPLE).execute()
    }

    /**
     * Sends one request and returns its status code with the body parsed as JSON. A null body
     * sends no content. X-Request-Id is built from method and path, so a problem's instance can be
     * checked against it, for example GET-/crud/v1/default/sample/nobody.
     */
    private fun call(method: String, path: String, body: String? = null): Pair<Int, JsonNode> {
        val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
            .header("Content-Type", "application/json")
            .header("X-Request-Id", "$method-$path")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // The body is always parsed, so every endpoint tested here must answer with JSON, errors
        // included.
        return response.statusCode() to MAPPER.readTree(response.body())
    }

    /**
     * Reads the name of each result embedded in a HAL search page, in page order.
     */
    private fun names(page: JsonNode) = (page["_embedded"]["result"] as Iterable<JsonNode>).map { it["name"].asText() }

    /**
     * The name is placed into the JSON text without escaping, which the illegal-properties test
     * uses to add an extra property.
     */
    private fun create(name: String) = call("POST", "/crud/v1/default/sample", """{"name":"$name"}""")

    @Test
    fun `the root lists the repository and the repository its types`() {
        assertEquals("/crud/v1/default", call("GET", "/crud/v1").second["_links"]["default"]["href"].asText())
        assertEquals("/crud/v1/default/sample", call("GET", "/crud/v1/default").second["_links"]["sample"]["href"].asText())
    }

    @Test
    fun `create answers 201 with the document and its self link`() {
        val (status, body) = create("alpha")
        assertEquals(201, status)
        assertEquals("alpha", body["name"].asText())
        assertEquals("/crud/v1/default/sample/alpha", body["_links"]["self"]["href"].asText())
    }

    @Test
    fun `read answers the sample, and an unknown name 404 with problem details`() {
        create("alpha")
        val (status, body) = call("GET", "/crud/v1/default/sample/alpha")
        assertEquals(200 to "alpha", status to body["name"].asText())
        val (missing, problem) = call("GET", "/crud/v1/default/sample/nobody")
        assertEquals(404 to 404, missing to problem["status"].asInt())
        assertEquals("urn:requestId:GET-/crud/v1/default/sample/nobody", problem["instance"].asText())
    }

    @Test
    fun `search answers matching samples in order, pages on with next and back with first`() {
        listOf("alpha", "apple", "avocado", "banana").forEach { create(it) }
        // pageSize=2+1 asks for two results with a jitter of one, and orderBy=name- sorts by name
        // descending. Of alpha, apple and avocado, the first page therefore holds avocado and
        // apple; banana fails the prefix.
        val (status, first) = call("GET", "/crud/v1/default/sample?nameStartsWith=a&pageSize=2+1&orderBy=name-")
        assertEquals(200, status)
        assertEquals(listOf("avocado", "apple"), names(first))
        // The next link's pivotKey marks where the following page starts; here it leads to a page
        // holding only alpha.
        val next = first["_links"]["next"]["href"].asText()
        assertTrue(next.contains("pivotKey="))
        val rest = call("GET", next).second
        assertEquals(listOf("alpha"), names(rest))
        // Once the results run out, no next link is rendered.
        assertEquals(null, rest["_links"]["next"])
        // The first link repeats the original filter and sort without a pivot, with the plus sign
        // encoded as %2B.
        assertEquals("/crud/v1/default/sample?nameStartsWith=a&pageSize=2%2B1&orderBy=name-", rest["_links"]["first"]["href"].asText())
    }

    @Test
    fun `patch renames the sample and answers its new self link`() {
        create("alpha")
        val (status, body) = call("PATCH", "/crud/v1/default/sample/alpha", """{"name":"beta"}""")
        assertEquals(200 to "beta", status to body["name"].asText())
        assertEquals("/crud/v1/default/sample/beta", body["_links"]["self"]["href"].asText())
        // Formatted rendering comes from this test's Settings bean, which does not set optimistic
        // locking, so this checks that the context carries both settings.
        assertTrue(dsl.settings().isRenderFormatted && dsl.settings().isExecuteWithOptimisticLocking)
    }

    @Test
    fun `delete answers the count of deleted samples`() {
        create("beta")
        // The first delete removes the sample and reports 1. The second finds nothing and reports
        // 0 rather than failing.
        assertEquals(1, call("DELETE", "/crud/v1/default/sample/beta").second["effected"].asInt())
        assertEquals(0, call("DELETE", "/crud/v1/default/sample/beta").second["effected"].asInt())
    }

    @Test
    fun `a body with illegal properties answers 400 with problem details`() {
        // The argument closes the name string early, so the body becomes
        // {"name":"alpha","colour":"red"}, and the extra colour property is what the detail must
        // name.
        val (status, problem) = create("""alpha","colour":"red""")
        assertEquals(400 to 400, status to problem["status"].asInt())
        assertTrue(problem["detail"].asText().contains("colour"))
    }

    @Test
    fun `a failing model or jOOQ verification stops the start`() {
        // Starts a fresh application with one extra setting and verification failing on ERROR. It
        // expects the start to throw and returns the exceptionMessages of what was thrown.
        fun failure(setting: String) = assertThrows<Exception> {
            SpringApplication(App::class.java).run(
                "--$DATABASE", "--server.port=0", setting,
                "--crudular.model.verification.fail-on=ERROR",
            )
        }.exceptionMessages()
        // Adding the broken package brings in Orphan, an entity without a table, which the model
        // verification faults.
        assertTrue(failure("--crudular.model.packages=de.zenlevio.crudular.sample,de.zenlevio.crudular.broken").contains("MetaModel verification failed"))
        // A sequence name the database lacks makes the jOOQ check fail at start.
        assertTrue(failure("--crudular.repo.default.id-sequence-name=no_such_seq").contains("Sequence 'no_such_seq' does not exist"))
    }

    /** The application's own jOOQ settings, which the repository's configuration keeps. */
    @TestConfiguration
    class JooqSettings {
        /**
         * Only formatted rendering is set here, yet the patch test also expects optimistic locking
         * on the context.
         */
        @Bean
        fun settings(): Settings = Settings().withRenderFormatted(true)
    }

    companion object {
        /**
         * Used both as a Spring property in the annotation and, prefixed with two dashes, as a
         * command-line argument in the failure test.
         */
        const val DATABASE = "crudular.repo.default.datasource.url=jdbc:postgresql://localhost:5432/test"
    }
}
