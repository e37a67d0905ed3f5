/*
 * Runs full chat turns through ChatSessionController's own client against StubServer instances on
 * free ports, and also sign-in and device-link flows through AuthManager. serve starts a server,
 * records it for teardown and points the noko.apiUrl property at it, so the server served last
 * receives the next requests. Tests that serve a server with special limits save the property and
 * restore it in finally. AuthManager, ChatStorage and the property are shared across tests, so
 * each test signs in or out explicitly. The turn helper pairs an action with a wait for the
 * generation it starts to finish.
 */
package chat.noko.core

import chat.noko.awaitValue
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.humanizeAuthException
import chat.noko.model.ChatMessage
import chat.noko.model.DEFAULT_CONTINUE_NUDGE
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.nokoJson
import chat.noko.stubs.StubServer
import chat.noko.testContext
import chat.noko.until
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Chat turns through the app's own client against the stand-in server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StreamingTest {
    /**
     * Every server started through serve, all stopped together after the last test.
     */
    private val servers = mutableListOf<StubServer>()
    private val ann = PersonaEntry("ann", PersonaType.PERSONA, "Ann")

    private fun serve(server: StubServer): StubServer {
        servers += server
        // Port 0 lets the system pick a free port; the number start returns becomes the API
        // address.
        System.setProperty("noko.apiUrl", "http://localhost:${server.start()}")
        return server
    }

    /**
     * The PER_CLASS lifecycle lets this non-static method run once before all tests.
     */
    @BeforeAll
    fun start() { serve(StubServer(port = 0)) }

    @AfterAll
    fun stop() = servers.forEach { it.stop() }

    private fun user(text: String) = ChatMessage(role = ChatMessage.Role.USER, content = text, senderName = "Ann")

    /**
     * The wait for isGenerating to be false returns at once unless start has already set it true,
     * so the action must flip it before returning.
     */
    private suspend fun ChatSessionController.turn(start: ChatSessionController.() -> Unit) {
        start()
        isGenerating.awaitValue { !it }
    }

    @Test
    fun `a sent message gets a streamed reply with thoughts, is saved and refreshes usage`() = runBlocking(
        Dispatchers.Main,
    ) {
        // Signing in first gives the turn an account, whose usage is checked below.
        AuthManager.devLogin("send@example.com")
        val controller = ChatSessionController()
        // internalThoughts = true asks for the thoughts that come back in reply.internalThoughts.
        controller.turn { send(testContext(persona = ann, internalThoughts = true), user("Hello")) }
        val reply = controller.messages.last()
        assertEquals("Yuki heard Ann say \"Hello\". Yuki smiles and answers.", reply.content)
        assertEquals("Yuki wonders what Ann means by \"Hello\".", reply.internalThoughts)
        assertEquals("Yuki", reply.senderName)
        val id = controller.currentChatId.value
        // No save is called, so seeing the id in recentChats shows that a finished turn stores the
        // chat on its own.
        ChatStorage.recentChats.awaitValue { list -> list.any { it.id == id } }
        // Usage is awaited until non-null because the refresh lands after the turn ends; one turn
        // counts as one used.
        assertEquals(1, AuthManager.usage.awaitValue { it != null }!!.used)
        AuthManager.signOut()
        controller.dispose()
    }

    @Test
    fun `stopping keeps the partial reply, or restores what was there before`() = runBlocking(Dispatchers.Main) {
        val controller = ChatSessionController()
        // A long reply gives enough chunks to stop partway through.
        val ctx = testContext(persona = ann, replyLength = "long")
        controller.turn { send(ctx, user("Tell me a story")) }
        val full = controller.messages.last().content
        controller.send(ctx, user("Again"))
        // until polls until more than 8 characters have streamed, so the stop lands mid-reply.
        until { controller.messages.last().content.length > 8 }
        controller.stop()
        controller.isGenerating.awaitValue { !it }
        val partial = controller.messages.last()
        assertTrue(partial.stoppedByUser)
        // The kept partial must be non-blank and shorter than the complete reply to the first
        // message.
        assertTrue(partial.content.isNotBlank() && partial.content.length < full.length)

        // Stopped before any text: a fresh placeholder goes, a regeneration restores the old variant.
        controller.send(ctx, user("Once more"))
        yield() // the stream starts on the next turn of the event loop, as when a user clicks Stop
        controller.stop()
        controller.isGenerating.awaitValue { !it }
        // The empty placeholder is removed, leaving the user's message last.
        assertEquals("Once more", controller.messages.last().content)
        // resend answers that user message so there is a reply to regenerate.
        controller.turn { resend(ctx) }
        val answered = controller.messages.last()
        controller.regenerate(ctx, answered.id)
        yield()
        controller.stop()
        controller.isGenerating.awaitValue { !it }
        // The stopped regeneration is dropped: the old text is back and swipeCount stays at one.
        assertEquals(answered.content, controller.messages.last().content)
        assertEquals(1, controller.messages.last().swipeCount)
        controller.dispose()
    }

    @Test
    fun `regenerate adds a swipe, continue nudges, resend retries`() = runBlocking(Dispatchers.Main) {
        val controller = ChatSessionController()
        val ctx = testContext(persona = ann)
        controller.turn { send(ctx, user("Hi")) }
        val first = controller.messages.last()
        controller.turn { regenerate(ctx, first.id) }
        val regenerated = controller.messages.last()
        // A regeneration adds a second swipe and makes it the active one, index 1.
        assertEquals(2, regenerated.swipeCount)
        assertEquals(1, regenerated.activeIndex)
        assertEquals(first.content, regenerated.swipeTo(0).content)
        // Both swipes hold the same text, as the server is expected to answer the same prompt the
        // same way.
        assertEquals(first.content, regenerated.content)

        controller.turn { continueGeneration(ctx, DEFAULT_CONTINUE_NUDGE) }
        // continueGeneration with the default nudge is expected to produce the server's
        // continuation for the last user message, starting with a space.
        assertEquals(" And there is more to say about \"Hi\", Ann.", controller.messages.last().content)

        // A user message added without sending leaves the chat ending on the user, and resend
        // answers it by adding exactly one message.
        controller.messages.add(user("Are you there?"))
        val before = controller.messages.size
        controller.turn { resend(ctx) }
        assertEquals(before + 1, controller.messages.size)
        assertTrue(controller.messages.last().content.contains("Are you there?"))
        controller.dispose()
    }

    @Test
    fun `the server's limits and an expired session are shown`() = runBlocking(Dispatchers.Main) {
        val ctx = testContext(persona = ann)
        val original = System.getProperty("noko.apiUrl")
        try {
            // A 10-byte request limit is smaller than any chat request, so the first send is
            // refused.
            serve(StubServer(port = 0, maxRequestBytes = 10))
            val tooBig = ChatSessionController()
            tooBig.turn { send(ctx, user("Hi")) }
            assertEquals("Too big", tooBig.preflightHint.value)
            // The refusal shows as a preflight hint, adds no reply after the user's message and
            // leaves the 402 latch off.
            assertEquals(ChatMessage.Role.USER, tooBig.messages.last().role)
            assertTrue(!tooBig.cap402Latched.value)

            // turnLimit = 0 leaves no turns, so the first send hits the daily cap and latches.
            serve(StubServer(port = 0, turnLimit = 0))
            val capped = ChatSessionController()
            capped.turn { send(ctx, user("Hi")) }
            assertTrue(capped.cap402Latched.value)
            // The cap becomes an error reply whose second line asks the user to swipe to retry.
            assertEquals("You have used all your turns for today\nSwipe to retry", capped.messages.last().content)
            assertTrue(capped.messages.last().isError)

            System.setProperty("noko.apiUrl", original)
            // The sign-in goes to the original server, whose address was just restored; the
            // requests after it go to a newly served server, and the test expects "Session
            // expired" and a signed-out AuthManager.
            AuthManager.devLogin("expired@example.com")
            serve(StubServer(port = 0))
            val expired = ChatSessionController()
            expired.turn { send(ctx, user("Hi")) }
            assertEquals("Session expired", expired.messages.last().content)
            assertIs<AuthState.SignedOut>(AuthManager.state.value)
            // Disposed only on success; the finally block restores just the property.
            listOf(tooBig, capped, expired).forEach { it.dispose() }
        } finally {
            System.setProperty("noko.apiUrl", original)
        }
    }

    @Test
    fun `a local API key the server was started with chats while signed out`() = runBlocking(Dispatchers.Main) {
        // Signed out first, so the API key is the only credential the request carries.
        AuthManager.signOut()
        val original = System.getProperty("noko.apiUrl")
        try {
            // The server is started with this key in apiKeys, and the same key is put in the
            // context's apiKey.
            serve(StubServer(port = 0, apiKeys = listOf("sk-local-test-123")))
            val controller = ChatSessionController()
            controller.turn { send(testContext(persona = ann).copy(apiKey = "sk-local-test-123"), user("Hi")) }
            assertEquals("Yuki heard Ann say \"Hi\". Yuki smiles and answers.", controller.messages.last().content)
            controller.dispose()
        } finally {
            System.setProperty("noko.apiUrl", original)
        }
    }

    @Test
    fun `a device link is approved once, with a code the server issued`() = runBlocking {
        AuthManager.devLogin("link@example.com")
        // The start request goes out through a plain HttpClient with an empty POST body; the JSON
        // answer carries the code.
        val started = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${System.getProperty("noko.apiUrl")}/v1/auth/device-link/start"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        val code = nokoJson.parseToJsonElement(started.body()).jsonObject["code"]!!.jsonPrimitive.content
        // The code is approved in lower case, so approval is expected to ignore case.
        AuthManager.approveDeviceLink(code.lowercase())
        // Approving the same code again fails, and humanizeAuthException turns that error into the
        // text shown to the user.
        val again = runCatching { AuthManager.approveDeviceLink(code) }.exceptionOrNull()!!
        assertEquals("Code not found or expired", humanizeAuthException(again))
        AuthManager.signOut()
    }

    @Test
    fun `start-up signs in the debug address and survives a failing dev login`() = runBlocking {
        AuthManager.signOut()
        // With noko.debug on, bootSecureInit is expected to sign in with the address in
        // noko.devLoginEmail.
        System.setProperty("noko.debug", "true")
        try {
            System.setProperty("noko.devLoginEmail", "not-an-address")
            // An invalid address must not make start-up throw; the state stays SignedOut.
            bootSecureInit()
            assertIs<AuthState.SignedOut>(AuthManager.state.value)
            System.setProperty("noko.devLoginEmail", "dev@example.com")
            bootSecureInit()
            // Here the nickname equals the part of the address before the @ sign.
            assertEquals("dev", assertIs<AuthState.SignedIn>(AuthManager.state.value).user.nickname)
            // Once signed in, ensureFreshAccess returns a non-null token.
            assertTrue(AuthManager.ensureFreshAccess() != null)
        } finally {
            // Both properties are cleared and the user signed out even when an assertion fails, so
            // later tests don't inherit them.
            System.clearProperty("noko.debug"); System.clearProperty("noko.devLoginEmail")
            AuthManager.signOut()
        }
    }

    @Test
    fun `a reply that finishes while the chat is hidden is notified and marks the chat unread`() = runBlocking(
        Dispatchers.Main,
    ) {
        val shown = mutableListOf<Triple<String, String, String>>()
        // streamNotifications is on and the notifier records each call as its id, title and body.
        val ctx = testContext(persona = ann, streamNotifications = true, replyLength = "long",
            notifier = { id, title, body -> shown += Triple(id, title, body) })
        val controller = ChatSessionController()
        controller.turn {
            send(ctx, user("Hi"))
            // The chat is hidden inside turn's action, right after send and before the long reply
            // finishes.
            isVisible = false
        }
        val (id, title, body) = shown.single()
        assertEquals(controller.currentChatId.value, id)
        assertEquals("Yuki replied", title)
        // The body is the reply's first 100 characters plus "...", so a 250-character reply gives
        // a 103-character body.
        assertEquals(controller.messages.last().content.take(100) + "...", body)
        // The unread mark reaches recentChats after the turn, so it is awaited.
        ChatStorage.recentChats.awaitValue { list -> list.any { it.id == id && it.unread } }
        controller.dispose()
    }
}
