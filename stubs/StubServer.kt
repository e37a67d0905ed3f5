/*
 * STAND-IN SERVER. It replaces the app's real backend, which can't be had here: a small HTTP server
 * on this machine (loopback only, state in memory) that speaks the same endpoints. Chat replies are
 * made up from the request itself (the last user message, the character, the persona and the
 * modifiers); sign-in issues tokens for any e-mail address. Not shipped with the app.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=chat.noko.stubs.StubServerKt -Dexec.arguments=--port,8787
 * Options: --port N (0 = any free port), --turn-limit N (turns per user), --max-request-bytes N
 * (larger chat requests get 402 turn_would_exceed), --chunk-delay-ms N (pause before each streamed chunk),
 * --api-key KEY (a local key that may chat like a signed-in user; may be given more than once).
 */
package chat.noko.stubs

import chat.noko.core.CharacterCodec
import chat.noko.model.api.ChatRequest
import chat.noko.model.nokoJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class StubServer(
    private val port: Int = 8787,
    private val turnLimit: Int = 100,
    private val maxRequestBytes: Int = 64_000,
    private val chunkDelayMs: Long = 30,
    private val tokenTtlSeconds: Long = 3600,
    apiKeys: Collection<String> = emptyList(),
) {
    private class User(val id: String, val email: String, var turns: Int = 0)
    private class Listing(
        val id: String,
        val owner: String,
        val meta: JsonElement,
        val image: ByteArray,
        val wallpaper: ByteArray?,
    )

    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, User>()
    private val refreshTokens = ConcurrentHashMap<String, User>()
    private val listings = ConcurrentHashMap<String, Listing>()
    private val keyUsers = apiKeys.associateWith { User(UUID.randomUUID().toString(), "") }
    private val pendingLinkCodes = ConcurrentHashMap.newKeySet<String>()
    private val anonymous = User("anonymous", "")
    private lateinit var server: HttpServer

    /** Starts listening on loopback; returns the port. */
    fun start(): Int {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                runCatching { error(exchange, 400, "bad_request", e.message ?: "Bad request") }
            } finally {
                exchange.close()
            }
        }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            method == "POST" && path == "/v1/chat/completions" -> chat(ex)
            method == "POST" && path == "/v1/auth/dev-login" -> {
                val email = body(ex).jsonObject["email"].text()
                if (email.isNullOrBlank() || '@' !in email) return error(
                    ex,
                    400,
                    "invalid_email",
                    "Enter an e-mail address",
                )
                tokens(ex, users.getOrPut(email) { User(UUID.randomUUID().toString(), email) })
            }
            method == "POST" && path == "/v1/auth/refresh" -> {
                val user = refreshTokens.remove(body(ex).jsonObject["refreshToken"].text())
                    ?: return error(ex, 401, "invalid_refresh", "Sign in again")
                tokens(ex, user)
            }
            method == "GET" && path == "/v1/usage" -> {
                val user = signedIn(ex) ?: return
                json(ex, 200, buildJsonObject {
                    put("tier", "free"); put("used", user.turns); put("limit", turnLimit)
                    put("resetsAt", System.currentTimeMillis() + 86_400_000)
                })
            }
            method == "POST" && path == "/v1/auth/device-link/start" -> {
                val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(
                    "",
                ).chunked(4).joinToString("-")
                pendingLinkCodes += code
                json(ex, 200, buildJsonObject { put("code", code) })
            }
            method == "POST" && path == "/v1/auth/device-link/approve" -> {
                signedIn(ex) ?: return
                val code = body(ex).jsonObject["code"].text().orEmpty().trim().uppercase()
                if (!pendingLinkCodes.remove(code)) return error(ex, 404, "invalid_code", "Code not found or expired")
                json(ex, 200, buildJsonObject { put("ok", true) })
            }
            method == "GET" && (path == "/privacy" || path == "/terms") -> {
                val title = if (path == "/privacy") "Privacy Policy" else "Terms of Service"
                val page = "<!doctype html><title>$title</title><h1>$title</h1>" +
                    "<p>This is the local stand-in server. " +
                    "It keeps everything in memory and sends nothing elsewhere.</p>"
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                bytes(ex, page.toByteArray())
            }
            method == "POST" && path == "/v1/explore/submissions" -> {
                val user = signedIn(ex) ?: return
                val sub = body(ex).jsonObject
                fun image(key: String) = (sub[key] as? JsonObject)?.get("data").text()?.let { Base64.decode(it) }
                // A picture whose declared type is not what its bytes are (a PNG as a JPEG, or the reverse) is refused.
                fun mislabeled(key: String) = image(key)
                    ?.let { (sub[key]!!.jsonObject["mime"].text() == "image/png") != CharacterCodec.isPng(it) } == true
                if (mislabeled("master") || mislabeled("wallpaper")) return error(
                    ex,
                    415,
                    "bad_image",
                    "The picture's type does not match its data",
                )
                val listing = Listing(
                    UUID.randomUUID().toString(),
                    user.id,
                    sub["meta"]!!,
                    image("master") ?: ByteArray(0),
                    image("wallpaper"),
                )
                listings[listing.id] = listing
                json(ex, 201, buildJsonObject { put("id", listing.id); put("status", "published") })
            }
            method == "GET" && path == "/v1/explore/listings" -> json(
                ex,
                200,
                buildJsonArray { listings.values.forEach { add(describe(it)) } },
            )
            method == "GET" && path == "/v1/explore/mine" -> {
                val user = signedIn(ex) ?: return
                json(
                    ex,
                    200,
                    buildJsonArray { listings.values.filter { it.owner == user.id }.forEach { add(describe(it)) } },
                )
            }
            method == "GET" && path.startsWith("/v1/explore/listings/") -> {
                val parts = path.removePrefix("/v1/explore/listings/").split('/')
                val listing = listings[parts[0]] ?: return error(ex, 404, "not_found", "No such listing")
                when (parts.getOrNull(1)) {
                    null -> json(ex, 200, describe(listing))
                    "image" -> bytes(ex, listing.image)
                    "wallpaper" -> listing.wallpaper?.let { bytes(ex, it) } ?: error(
                        ex,
                        404,
                        "not_found",
                        "No wallpaper",
                    )
                    else -> error(ex, 404, "not_found", "Not found")
                }
            }
            else -> error(ex, 404, "not_found", "Not found")
        }
    }

    private fun chat(ex: HttpExchange) {
        val bearer = bearerOf(ex)
        val user = if (bearer == null) anonymous
        else accessTokens[bearer] ?: keyUsers[bearer] ?: return error(ex, 401, "invalid_token", "Session expired")
        val raw = ex.requestBody.readBytes()
        if (raw.size > maxRequestBytes) return error(
            ex,
            402,
            "turn_would_exceed",
            "This turn is larger than your plan allows",
        )
        if (user.turns >= turnLimit) return error(
            ex,
            402,
            "turn_limit_reached",
            "You have used all your turns for today",
        )
        user.turns++
        val request = nokoJson.decodeFromString(ChatRequest.serializer(), raw.decodeToString())

        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun send(data: String) {
            Thread.sleep(chunkDelayMs)
            out.write("data: $data\n\n".toByteArray()); out.flush()
        }
        fun delta(key: String, text: String, finish: String? = null) = buildJsonObject {
            putJsonArray("choices") {
                add(buildJsonObject {
                    putJsonObject("delta") { put(key, text) }
                    if (finish != null) put("finish_reason", finish)
                })
            }
        }.toString()

        val reply = Reply(request)
        if (request.reasoning?.enabled == true) reply.reasoning().chunked(8).forEach { send(delta("reasoning", it)) }
        if (request.modifiers?.internalThoughts == true) reply.thoughts().chunked(
            8,
        ).forEach { send(delta("internal_thoughts", it)) }
        val chunks = reply.content().chunked(4)
        chunks.forEachIndexed { i, part -> send(delta("content", part, "stop".takeIf { i == chunks.lastIndex })) }
        send(
            buildJsonObject {
                putJsonObject("usage") {
                    put("prompt_tokens", raw.size / 4)
                    put("completion_tokens", chunks.size)
                }
            }.toString(),
        )
        send("[DONE]")
    }

    /** The made-up reply to one chat request. */
    private class Reply(private val request: ChatRequest) {
        private val character = request.character?.name ?: "Assistant"
        private val persona = request.persona?.name ?: "you"
        private val said = request.messages.lastOrNull { it.role == "user" }?.content?.trim().orEmpty()
        private val quote = if (said.length > 40) said.take(40).trimEnd() + "…" else said
        private val continuing = request.messages.lastOrNull()?.role == "system"

        fun reasoning(): String {
            val words = said.split(Regex("\\s+")).count { it.isNotBlank() }
            return "$persona wrote $words words; answering as $character."
        }
        fun thoughts() = "$character wonders what $persona means by \"$quote\"."
        fun content(): String {
            if (continuing) return " And there is more to say about \"$quote\", $persona."
            val opening = if (said.isEmpty()) {
                "$character waits for $persona to speak."
            } else {
                "$character heard $persona say \"$quote\"."
            }
            return when (request.modifiers?.replyLength) {
                "short" -> opening
                "long" -> {
                    val scene = request.character?.scenario?.takeIf { it.isNotBlank() }?.let { "Here, in $it, " } ?: ""
                    val mood = request.character?.personality?.takeIf { it.isNotBlank() }?.let { "Being $it, " } ?: ""
                    "$opening $scene$character thinks it over for a long while. $mood" +
                        "$character answers at length, one thought after another, until every part of it is said."
                }
                else -> "$opening $character smiles and answers."
            }
        }
    }

    private fun tokens(ex: HttpExchange, user: User) {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        json(ex, 200, buildJsonObject {
            put("accessToken", access); put("refreshToken", refresh); put("expiresIn", tokenTtlSeconds)
            putJsonObject(
                "user",
            ) { put("id", user.id); put("nickname", user.email.substringBefore('@')); put("tier", "free") }
        })
    }

    private fun describe(l: Listing) = buildJsonObject {
        put("id", l.id); put("status", "published"); put("meta", l.meta)
        put("imageUrl", "/v1/explore/listings/${l.id}/image")
        if (l.wallpaper != null) put("wallpaperUrl", "/v1/explore/listings/${l.id}/wallpaper")
    }

    private fun bearerOf(
        ex: HttpExchange,
    ) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun signedIn(ex: HttpExchange): User? {
        val user = bearerOf(ex)?.let { accessTokens[it] }
        if (user == null) error(ex, 401, "invalid_token", "Session expired")
        return user
    }

    private fun body(
        ex: HttpExchange,
    ): JsonElement = nokoJson.parseToJsonElement(ex.requestBody.readBytes().decodeToString())

    private fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.content

    private fun json(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun bytes(ex: HttpExchange, bytes: ByteArray) {
        ex.sendResponseHeaders(200, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.write(bytes)
    }

    private fun error(ex: HttpExchange, status: Int, code: String, message: String) =
        json(ex, status, buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } })
}

fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = StubServer(
        port = option("--port")?.toInt() ?: 8787,
        turnLimit = option("--turn-limit")?.toInt() ?: 100,
        maxRequestBytes = option("--max-request-bytes")?.toInt() ?: 64_000,
        chunkDelayMs = option("--chunk-delay-ms")?.toLong() ?: 30,
        apiKeys = args.indices.filter { args[it] == "--api-key" }.mapNotNull { args.getOrNull(it + 1) },
    )
    println("Stand-in server listening on http://localhost:${server.start()}")
    Thread.currentThread().join()
}
