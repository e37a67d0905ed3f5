/*
 * Wraps one shared java.net.http client for the app's server calls. streamChat posts a chat
 * request, reads the server-sent event stream line by line and turns each data line into
 * StreamEvents through parseChunk. call and bytes make single requests against
 * NokoConfig.apiBaseUrl, with any bearer passed in by the caller, while streamChat uses the base
 * URL and bearer set by configure. All three build requests through send and turn a non-2xx reply
 * into an ApiException through errorOf.
 */
package chat.noko.core.api

import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.ChatRequest
import chat.noko.model.nokoJson
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The app's HTTP client: the streaming chat call, and plain JSON calls for the other services. */
object ApiClient {
    /**
     * One client for every call; the 15-second limit covers only connecting, not how long a stream
     * may run.
     */
    internal val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()

    /**
     * Volatile, so a configure on one thread is seen by a stream started on another.
     */
    @Volatile private var bearer: String? = null
    @Volatile private var baseUrl: String = NokoConfig.apiBaseUrl

    fun configure(bearer: String?, baseUrl: String) {
        this.bearer = bearer
        // Trailing slashes are trimmed so the appended "/v1/..." never doubles a slash; e.g.
        // "host/" becomes "host".
        this.baseUrl = baseUrl.trimEnd('/')
    }

    /**
     * Streams a chat completion (server-sent events) as [StreamEvent]s until `[DONE]`. Cancelling the
     * collector closes the connection.
     */
    fun streamChat(request: ChatRequest): Flow<StreamEvent> = flow {
        val response = send(
            "POST",
            "$baseUrl/v1/chat/completions",
            bearer,
            nokoJson.encodeToString(ChatRequest.serializer(), request),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        val body = response.body()
        // On an error status, the whole body is read and closed before throwing, so errorOf can
        // take the code and message from the server's JSON.
        if (response.statusCode() !in 200..299) throw errorOf(
            response.statusCode(),
            body.use { it.readBytes().decodeToString() },
        )
        coroutineScope {
            // A blocking readLine does not notice cancellation, so this sibling waits for it and
            // closes the stream, which makes the read throw and ends the loop.
            val closer = launch { try { awaitCancellation() } finally { body.close() } }
            try {
                body.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Only data lines carry payloads; comments, event names and blank
                        // separator lines are skipped.
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        // The [DONE] marker ends the stream even if the server keeps the
                        // connection open.
                        if (data == "[DONE]") break
                        // A data line that is not a JSON object throws, ending the flow with that
                        // error.
                        parseChunk(nokoJson.parseToJsonElement(data).jsonObject).forEach { emit(it) }
                    }
                }
            } catch (e: IOException) {
                // A connection cut by a stop is a cancellation, not a network failure.
                currentCoroutineContext().ensureActive()
                throw e
            }
            // Stops the closer after a normal finish; otherwise coroutineScope would wait on it
            // forever.
            closer.cancel()
        }
    }.flowOn(Dispatchers.IO)

    private fun parseChunk(obj: JsonObject): List<StreamEvent> = buildList {
        // Only the first choice is read; a chunk without choices can still produce a Usage event.
        val choice = (obj["choices"] as? List<*>)?.firstOrNull() as? JsonObject
        val delta = choice?.get("delta") as? JsonObject
        fun text(o: JsonObject?, key: String) = (o?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        text(delta, "reasoning")?.let { add(StreamEvent.Reasoning(it)) }
        text(delta, "internal_thoughts")?.let { add(StreamEvent.InternalThoughts(it)) }
        val content = text(delta, "content")
        val finish = text(choice, "finish_reason")
        // A chunk that has only finish_reason still gives a Content event with empty text, so the
        // end reason reaches the collector.
        if (content != null || finish != null) add(StreamEvent.Content(content.orEmpty(), finish))
        // Usage carries no figures; it only marks that a usage object arrived.
        if (obj["usage"] is JsonObject) add(StreamEvent.Usage)
    }

    private suspend fun <T> send(
        method: String,
        url: String,
        bearer: String?,
        body: String?,
        handler: HttpResponse.BodyHandler<T>,
    ): HttpResponse<T> {
        // Accept names both JSON and event streams because the same helper serves plain and
        // streaming calls.
        val builder = HttpRequest.newBuilder(URI(url)).header("Accept", "application/json, text/event-stream")
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        if (body != null) builder.header("Content-Type", "application/json")
        builder.method(
            method,
            if (body != null) HttpRequest.BodyPublishers.ofString(body) else HttpRequest.BodyPublishers.noBody(),
        )
        // await suspends rather than blocking a thread; for the stream handler, it resumes once
        // headers arrive while the body is still open.
        return http.sendAsync(builder.build(), handler).await()
    }

    /** A JSON call to the configured server; returns the body, or throws [ApiException]. */
    internal suspend fun call(method: String, path: String, bearer: String? = null, body: String? = null): String {
        val response = send(method, NokoConfig.apiBaseUrl + path, bearer, body, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw errorOf(response.statusCode(), response.body())
        return response.body()
    }

    /** Raw bytes from the configured server, such as a listing's picture. */
    internal suspend fun bytes(path: String): ByteArray {
        val response = send("GET", NokoConfig.apiBaseUrl + path, null, null, HttpResponse.BodyHandlers.ofByteArray())
        if (response.statusCode() !in 200..299) throw errorOf(response.statusCode(), response.body().decodeToString())
        return response.body()
    }

    private fun errorOf(status: Int, body: String): ApiException {
        // A body that is not JSON or has no error object gives a null code and message, but the
        // status is kept.
        val error = runCatching { nokoJson.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        return ApiException(
            status,
            (error?.get("code") as? JsonPrimitive)?.content,
            (error?.get("message") as? JsonPrimitive)?.content,
        )
    }
}

