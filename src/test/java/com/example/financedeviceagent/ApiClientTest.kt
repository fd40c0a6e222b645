/*
 * Checks how ApiClient.sendDeviceStatus turns an HTTP reply into its callback. Each reply comes
 * from a throwaway local HTTP server. answer starts that server on a free port, points Backend at
 * it, runs send and always stops the server. send turns the asynchronous callback into a string
 * through a future, so each case is one string comparison.
 */
package com.example.financedeviceagent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private fun send(isLocked: Boolean, cameraDisabled: Boolean): String {
        val result = CompletableFuture<String>()
        // The string records both which callback ran and the flags it received.
        ApiClient.sendDeviceStatus(Phone.context, isLocked, cameraDisabled, object : ApiClient.ApiCallback {
            override fun onSuccess(isLocked: Boolean, cameraDisabled: Boolean) {
                result.complete("success isLocked=$isLocked cameraDisabled=$cameraDisabled")
            }

            override fun onFailure(errorMessage: String) {
                result.complete("failure $errorMessage")
            }
        })
        // This blocks for up to 15 s and throws a TimeoutException if neither callback fires.
        return result.get(15, TimeUnit.SECONDS)
    }

    /** Sends the status to a server that answers with the given status and body. */
    private fun answer(status: Int, body: String, isLocked: Boolean = false, cameraDisabled: Boolean = false): String {
        // Port 0 lets the OS pick a free port, so parallel or repeated runs do not collide.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The context on "/" answers every path, including the register path that Backend.use
        // appends.
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            // The declared length is the character count, which equals the byte count only for
            // ASCII bodies like these.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            Backend.use("http://127.0.0.1:${server.address.port}")
            return send(isLocked, cameraDisabled)
        } finally {
            // Stopping in finally frees the port even when send times out.
            server.stop(0)
        }
    }

    @Test
    fun successTakesTheReturnedFlagsAndAMissingOneIsFalse() {
        // cameraDisabled=true is sent, yet the result is false: on success a flag absent from the
        // reply becomes false and is not taken from the request.
        assertEquals("success isLocked=true cameraDisabled=false", answer(201, """{"isLocked":true}""", cameraDisabled = true))
    }

    @Test
    fun alreadyRegisteredTakesTheBodyFlagsAndAMissingOneKeepsTheCurrentState() {
        val body = """{"message":"Device already registered","cameraDisabled":true}"""
        // On a 400 with this JSON body, isLocked keeps the sent true because the body lacks it,
        // while cameraDisabled comes from the body.
        assertEquals("success isLocked=true cameraDisabled=true", answer(400, body, isLocked = true))
    }

    @Test
    fun otherStatusesAndA400ThatIsNotJsonFailWithTheCode() {
        // Valid JSON does not rescue a 500, and a 400 whose body is not JSON fails with its code.
        assertEquals("failure HTTP error code: 500", answer(500, """{"isLocked":true}"""))
        assertEquals("failure HTTP error code: 400", answer(400, "Bad Request"))
    }

    @Test
    fun exceptionsFailWithTheirMessage() {
        // Nothing listens on port 1, so the connect is refused at once.
        Backend.use("http://127.0.0.1:1")
        assertTrue(send(false, false).startsWith("failure Connection refused"))
        val unreadable = answer(200, "OK")
        // A 200 with a non-JSON body fails with the parser's message. The message is also passed
        // as the assertion text, so a failing run shows it.
        assertTrue(unreadable, unreadable.startsWith("failure ") && "JSONObject" in unreadable)
    }
}
