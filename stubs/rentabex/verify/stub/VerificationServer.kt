// Stands in for the verification server the SDK talks to (authentication, file upload,
// verification submission, result by id). It runs on this machine and keeps what it is sent.
package rentabex.verify.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A small HTTP server answering the SDK's API (see `app.network.ApiClient`):
 * - `POST sdk/auth` checks the key and secret it was started with and answers a token and the SDK configuration;
 * - `POST sdk/files` (multipart) stores the file and answers a new file key;
 * - `POST sdk/verifications` stores the submission and answers a new verification id;
 * - `GET sdk/verifications/{id}` answers the stored submission of that id.
 * Calls after authentication need a token it gave out (`Authorization`) and an app key (`X-App-Key`).
 */
class VerificationServer(
    private val sdkKey: String,
    private val sdkSecret: String,
    private val sdkConfig: Map<String, Any?> = DEFAULT_CONFIG,
    port: Int = 0
) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val storedUploads = ConcurrentHashMap<String, ByteArray>()
    private val storedSubmissions = ConcurrentHashMap<String, JsonObject>()

    /** Uploaded files by file key. */
    val uploads: Map<String, ByteArray> get() = storedUploads

    /** Submitted verifications by verification id. */
    val submissions: Map<String, JsonObject> get() = storedSubmissions

    /** The address to give the SDK (`SdkConfig.baseUrl`). */
    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/sdk/auth") { exchange -> try { authenticate(exchange) } finally { exchange.close() } }
        server.createContext("/sdk/files") { exchange -> try { upload(exchange) } finally { exchange.close() } }
        server.createContext("/sdk/verifications") { exchange -> try { verification(exchange) } finally { exchange.close() } }
    }

    fun start(): VerificationServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun authenticate(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.answer(405, message("Method not allowed"))
        val request = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        if (request.get("sdkKey")?.asString != sdkKey || request.get("sdkSecret")?.asString != sdkSecret) {
            return exchange.answer(401, message("Invalid SDK key or secret"))
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        val data = JsonObject().apply {
            addProperty("token", token)
            add("sdkConfig", JsonParser.parseString(com.google.gson.Gson().toJson(sdkConfig)))
        }
        exchange.answer(200, message("SDK authenticated").apply { add("data", data) })
    }

    private fun upload(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.answer(405, message("Method not allowed"))
        if (!authorized(exchange)) return exchange.answer(401, message("Unauthorized"))
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"')
        val file = boundary?.takeIf { it.isNotEmpty() }?.let { filePart(exchange.requestBody.readBytes(), it) }
            ?: return exchange.answer(400, message("No file in the request"))
        val fileKey = UUID.randomUUID().toString()
        storedUploads[fileKey] = file
        exchange.answer(200, message("File uploaded").apply {
            add("data", JsonObject().apply { addProperty("fileKey", fileKey) })
        })
    }

    private fun verification(exchange: HttpExchange) {
        if (!authorized(exchange)) return exchange.answer(401, message("Unauthorized"))
        val id = exchange.requestURI.path.removePrefix("/sdk/verifications").trim('/')
        when {
            exchange.requestMethod == "POST" && id.isEmpty() -> {
                val submission = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
                val verificationId = UUID.randomUUID().toString()
                storedSubmissions[verificationId] = submission
                exchange.answer(200, message("Verification submitted").apply {
                    add("data", JsonObject().apply { addProperty("verificationId", verificationId) })
                })
            }
            exchange.requestMethod == "GET" && id.isNotEmpty() -> {
                val submission = storedSubmissions[id]
                    ?: return exchange.answer(404, message("Verification $id not found"))
                exchange.answer(200, message("Verification found").apply { add("data", submission) })
            }
            else -> exchange.answer(405, message("Method not allowed"))
        }
    }

    private fun authorized(exchange: HttpExchange): Boolean =
        exchange.requestHeaders.getFirst("Authorization") in tokens &&
            !exchange.requestHeaders.getFirst("X-App-Key").isNullOrEmpty()

    /** The content of the first part of a multipart body. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary").takeIf { it >= 0 } ?: return null
        val contentStart = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 }?.plus(4) ?: return null
        val contentEnd = text.indexOf("\r\n--$boundary", contentStart).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(contentStart, contentEnd)
    }

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun HttpExchange.answer(code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        val DEFAULT_CONFIG: Map<String, Any?> = mapOf(
            "isNfcScanningEnabled" to true,
            "isFaceMatchingEnabled" to false,
            "isPassiveLivenessEnabled" to false,
            "isOcrEnabled" to true,
            "isMrzEnabled" to true,
            "showInstructions" to true,
            "isNfcSkippable" to true,
            "nfcMaximumRetries" to 3
        )
    }
}

/** Runs the server: `VerificationServerKt <port> <sdkKey> <sdkSecret>`. */
fun main(args: Array<String>) {
    val server = VerificationServer(args[1], args[2], port = args[0].toInt()).start()
    println("Verification server listening on ${server.url}")
}
