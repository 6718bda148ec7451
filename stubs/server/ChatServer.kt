// Stand-in for the chat server: tokens, attestation, a request log.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kr.jungrammer.common.safety.AttestVerifyRequest
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ChatServer(port: Int, private val countryCode: String) {
    val log = CopyOnWriteArrayList<String>()
    private val tokens = HashSet<String>()
    private val attested = HashSet<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        log.add("$path ${exchange.requestURI.query} $body")
        val token = exchange.requestHeaders.getFirst("token")
        val answer = when (path) {
            "/sync" -> mapOf("token" to UUID.randomUUID().toString().also { tokens.add(it) })
            "/user" -> mapOf("completeAuth" to (token in attested), "needAuth" to false)
            "/attest/key" -> mapOf("key" to UUID.randomUUID().toString())
            "/country" -> mapOf("countryCode" to countryCode)
            "/attest/verify" -> Gson().fromJson(body, AttestVerifyRequest::class.java).let {
                if (it.jwsResult != it.nonce) 400 else 200.also { attested.add(token) }
            }
            "/disconnect" -> 200
            else -> if (token in tokens) 200 else 401
        }
        val bytes = if (answer is Int) ByteArray(0) else Gson().toJson(answer).toByteArray()
        exchange.sendResponseHeaders(answer as? Int ?: 200, if (answer is Int) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
