/*
 * Boots a minimal Spring Boot web application on a random port and checks what is logged to
 * standard out. One endpoint answers the current request id, so the tests can compare a given or
 * generated id with what was logged. RestTemplate and OkHttpClient.Builder are declared as beans
 * so that an interceptor is added to each, which the tests count. A Greeter with a @LogIt method
 * covers the logging of method calls.
 */
package de.zenlevio.logging.springboot.starter

import de.zenlevio.logging.requestid.RequestIdService
import de.zenlevio.logging.springaop.LogIt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.client.RestTemplate
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * OutputCaptureExtension passes each test a CapturedOutput, whose out holds what has been printed
 * so far.
 */
@SpringBootTest(classes = [LoggingStarterTest.TestApp::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension::class)
class LoggingStarterTest {

    @SpringBootApplication
    class TestApp {
        /**
         * Declared as beans rather than built in the tests, so that the interceptor is added to
         * them in the context.
         */
        @Bean
        fun restTemplate() = RestTemplate()

        @Bean
        fun okHttpClientBuilder() = OkHttpClient.Builder()

        // nested classes of a test are not scanned, so they are declared here
        @Bean
        fun requestIdController() = RequestIdController()

        @Bean
        fun greeter() = Greeter()
    }

    /** Answers the id of the request it serves. */
    @RestController
    class RequestIdController {
        /**
         * Returns the id of the request being served, letting tests see which id the server used.
         */
        @GetMapping("/id")
        fun id() = RequestIdService.currentId()
    }

    @Component
    class Greeter {
        /**
         * Only this annotated method's calls are expected in the log, with the name, argument and
         * result.
         */
        @LogIt
        fun greet(name: String) = "hello $name"
    }

    /**
     * Filled with the port the embedded server picked; url builds every address from it.
     */
    @Value("\${local.server.port}")
    private var port = 0

    @Autowired
    private lateinit var restTemplate: RestTemplate

    @Autowired
    private lateinit var okHttpClientBuilder: OkHttpClient.Builder

    @Autowired
    private lateinit var greeter: Greeter

    private fun url(path: String) = "http://localhost:$port$path"

    @Test
    fun `a served request is logged with its id, and a given request-id header is kept`(output: CapturedOutput) {
        // Sent with the JDK client so that the X-Request-Id header is set by hand.
        val given = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(url("/id"))).header("X-Request-Id", "given-42").build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // The server keeps a given id as the current one, so the endpoint echoes it.
        assertEquals("given-42", given.body())
        assertTrue(output.out.contains("GET /id answered 200"))
        // The log line for the request carries the same id.
        assertTrue(output.out.contains("requestId=given-42"))

        // No id is set by hand here, so the answered id must be a new, non-blank one, and the log
        // must name it.
        val fresh = restTemplate.getForObject(url("/id"), String::class.java)!!
        assertTrue(fresh.isNotBlank() && fresh != "given-42")
        assertTrue(output.out.contains("requestId=$fresh"))
    }

    @Test
    fun `a RestTemplate gets the interceptor once and its calls are logged`(output: CapturedOutput) {
        // The interceptor must be present exactly once on the bean.
        assertEquals(1, restTemplate.interceptors.size)
        restTemplate.getForObject(url("/id"), String::class.java)
        // The client-side log names the full URL, while the server-side line checked earlier names
        // only the path.
        assertTrue(output.out.contains("GET ${url("/id")} answered 200"))
    }

    @Test
    fun `an OkHttpClient builder gets the interceptor once and its calls are logged`(output: CapturedOutput) {
        // The interceptor must be present exactly once on the builder.
        assertEquals(1, okHttpClientBuilder.interceptors().size)
        // The call is made on a client built from the injected builder, and the response is closed
        // to release its connection.
        okHttpClientBuilder.build().newCall(Request.Builder().url(url("/id")).build()).execute().close()
        assertTrue(output.out.contains("GET ${url("/id")} answered 200"))
    }

    @Test
    fun `a LogIt method's call is logged`(output: CapturedOutput) {
        assertEquals("hello ada", greeter.greet("ada"))
        // The aspect logs the method name with (..) and the arguments in brackets, then the
        // returned value.
        assertTrue(output.out.contains("greet(..) called with [ada]"))
        assertTrue(output.out.contains("returned hello ada"))
    }
}
