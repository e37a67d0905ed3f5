/*
 * Drives Compose screens, and the Explore submit action, against a StubServer that sends its
 * chunks 5 ms apart. Setup saves one character with a templated greeting and selects it, so every
 * ChatScreen opens on that greeting filled with the default user name. Each UI test builds a
 * ChatSessionController and sets content. It acts through text, content descriptions and touch
 * input, then checks the controller's state in runOnIdle or waitUntil so the composition has
 * caught up. Tests that turn off names or change the long-press action set them back at the end,
 * because SettingsManager state carries over between tests.
 */
package chat.noko.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import chat.noko.core.ChatSessionController
import chat.noko.core.ChatStorage
import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.AppPaths
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.stubs.StubServer
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.screens.ChatScreen
import chat.noko.ui.screens.RecentChatsScreen
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.explore.ExploreSubmitAction
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatAppTest {
    /**
     * The 5 ms gap between chunks spreads a reply over time, so the screen sees it stream.
     */
    private val server = StubServer(port = 0, chunkDelayMs = 5)
    /**
     * The notifier ignores every call.
     */
    private val notifier = StreamCompleteNotifier { _, _, _ -> }
    private val fox = PersonaEntry(
        "ui-fox",
        PersonaType.CHARACTER,
        "Kit",
        greetingMessage = "Hello {{user}}, I am {{char}}.",
    )

    @BeforeAll
    fun start() = runBlocking {
        // The server's port becomes the API address before any screen is composed.
        System.setProperty("noko.apiUrl", "http://localhost:${server.start()}")
        SettingsManager.saveEntry(fox)
        SettingsManager.setSelectedCharacterId(fox.id)
    }

    @AfterAll
    fun stop() = server.stop()

    @Test
    fun `a file named at start opens the importer, and every pane is reached`() = runComposeUiTest {
        // The deep link carries the bytes of a JSON card, and the importer is expected to list it
        // under its name.
        setContent { NokoApp(notifier, SettingsDeepLink.CHARACTER_IMPORT("""{"name":"From Args"}""".toByteArray())) }
        onNodeWithText("Import characters").assertExists()
        // The wait allows up to 15 seconds for the imported card to appear.
        waitUntilExactlyOneExists(hasText("From Args"), timeoutMillis = 15_000)
        // Each tab is clicked by its label, and waitForIdle lets the pane compose before it is
        // checked.
        onNodeWithText("Chat").performClick()
        waitForIdle()
        onNodeWithText("Hello User, I am Kit.").assertExists()
        onNodeWithText("Chats").performClick()
        waitForIdle()
        onAllNodesWithText("Chats").assertCountEquals(2) // the tab and the pane's title
        onNodeWithText("Explore").performClick()
        waitForIdle()
        onNodeWithText("Refresh").assertExists()
        onNodeWithText("Settings").performClick()
        waitForIdle()
        onAllNodesWithContentDescription("Back")[0].performClick() // the importer's bytes went with the parked pane
        waitForIdle()
        onNodeWithText("Appearance").assertExists()
    }

    @Test
    fun `a message sent from the chat screen gets the streamed reply`() = runComposeUiTest {
        val controller = ChatSessionController()
        setContent { ChatScreen(controller, notifier, onOpenSettings = {}) }
        // The selected character's greeting is already shown before anything is sent.
        onNodeWithText("Hello User, I am Kit.").assertExists()
        onNodeWithText("Write a message").performTextInput("Tell me about the mountain")
        onNodeWithText("Send").performClick()
        // Three messages means the greeting, the sent text and the reply, and isGenerating false
        // means the stream has ended.
        waitUntil(timeoutMillis = 10_000) { !controller.isGenerating.value && controller.messages.size == 3 }
        val reply = controller.messages.last().content
        // The reply is passed as the failure message so a mismatch prints it.
        assertTrue(reply.startsWith("Kit heard") && "Tell me about the mountain" in reply, reply)
        onNodeWithText(reply).assertExists()
        // A Continue action is expected once the reply has finished.
        onNodeWithText("Continue").assertExists()
        controller.dispose()
    }

    @Test
    fun `a message is edited, the last one deleted and the chat rewound through the bubbles' actions`() =
        runComposeUiTest {
            val controller = ChatSessionController()
            setContent { ChatScreen(controller, notifier, onOpenSettings = {}) }
            onNodeWithText("Hello User, I am Kit.").assertExists()
            // The messages are added in runOnIdle so the list changes while the composition is
            // idle.
            runOnIdle {
                controller.messages += listOf("first words", "a reply", "last words").mapIndexed { i, text ->
                    ChatMessage(
                        role = if (i == 1) ChatMessage.Role.ASSISTANT else ChatMessage.Role.USER,
                        content = text,
                    )
                }
            }
            onAllNodesWithContentDescription("Edit").onLast().performClick() // the list runs bottom-up
            // The dialog's field is found by its label and its text replaced as a whole.
            onNodeWithText("Edit message").performTextReplacement("edited words")
            onNodeWithText("Save").performClick()
            // Index 1 is the first added message, just after the greeting.
            runOnIdle { assertEquals("edited words", controller.messages[1].content) }
            // A single Delete action is shown, and it removes the last message.
            onNodeWithContentDescription("Delete").performClick()
            runOnIdle {
                assertEquals(listOf("edited words", "a reply"), controller.messages.drop(1).map { it.content })
            }
            onAllNodesWithContentDescription("Rewind to here")[0].performClick()
            runOnIdle {
                assertEquals(listOf("Hello User, I am Kit.", "edited words"), controller.messages.map { it.content })
            }
            controller.dispose()
        }

    @Test
    fun `names above the messages are turned off in the chat's sheet`() = runComposeUiTest {
        val controller = ChatSessionController()
        setContent { ChatScreen(controller, notifier, onOpenSettings = {}) }
        onAllNodesWithText("Kit").assertCountEquals(2) // the title and the greeting's name
        onNodeWithContentDescription("Chat settings").performClick()
        onNodeWithText("Appearance").performClick()
        onNodeWithText("Show names").performClick()
        // Turning names off leaves only the title, so the count drops from two to one.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Kit").fetchSemanticsNodes().size == 1 }
        // Set back on for the tests that follow.
        runBlocking { SettingsManager.setShowNames(true) }
        controller.dispose()
    }

    @Test
    fun `a change made in a new chat's sheet before the first send reaches the request`() = runComposeUiTest {
        // Thoughts start on, so the reply would carry them unless the change made after New chat
        // reaches the request.
        runBlocking { SettingsManager.setInternalThoughts(true) }
        val controller = ChatSessionController()
        setContent { ChatScreen(controller, notifier, onOpenSettings = {}) }
        // The top bar's New chat button starts the chat whose first send is checked.
        onNodeWithContentDescription("New chat").performClick()
        runBlocking { SettingsManager.setInternalThoughts(false) } // as the sheet's modifiers card does
        waitForIdle()
        onNodeWithText("Write a message").performTextInput("Tell me about the lake shore")
        onNodeWithText("Send").performClick()
        waitUntil(timeoutMillis = 10_000) { !controller.isGenerating.value && controller.messages.size == 3 }
        assertTrue(controller.messages.last().content.startsWith("Kit heard"))
        // A reply without thoughts shows that the setting changed after New chat was used.
        assertEquals(null, controller.messages.last().internalThoughts)
        controller.dispose()
    }

    @Test
    fun `a long press on Send runs the chosen action`() = runComposeUiTest {
        // The long-press action is chosen before the screen is composed.
        runBlocking { SettingsManager.setSendLongPressAction(SendLongPressAction.NEW_SECRET_CHAT) }
        val controller = ChatSessionController()
        setContent { ChatScreen(controller, notifier, onOpenSettings = {}) }
        // A long press on Send runs the chosen action instead of sending.
        onNodeWithText("Send").performTouchInput { longClick() }
        waitForIdle()
        assertTrue(controller.isSecretChat.value)
        // The title switches to the secret chat's label.
        onNodeWithText("Secret chat · yume").assertExists()
        runBlocking { SettingsManager.setSendLongPressAction(SendLongPressAction.NOTHING) }
        controller.dispose()
    }

    @Test
    fun `a recent chat opens into the chat, and opening it clears its unread mark`() = runComposeUiTest {
        // Stored with unread set, so opening it can be seen to clear the mark.
        val meta = ChatSessionMeta(
            "ui-recent",
            fox.id,
            fox.name,
            preview = "You: an old chat",
            timestamp = 4_000_000_000_000,
            messageCount = 1,
            unread = true,
        )
        runBlocking {
            // Written straight through ChatStorage, so the recent list shows the chat without any
            // session having run.
            ChatStorage.saveChat(
                meta.id,
                listOf(ChatMessage(role = ChatMessage.Role.USER, content = "an old chat")),
                meta,
            )
        }
        val controller = ChatSessionController()
        var opened = false
        setContent { RecentChatsScreen(controller, onOpened = { opened = true }, onOpenSettings = {}) }
        // Clicking the preview text opens the chat.
        onNodeWithText("You: an old chat").performClick()
        waitUntil(timeoutMillis = 5_000) { opened }
        assertEquals("ui-recent", controller.currentChatId.value)
        assertEquals(listOf("an old chat"), controller.messages.map { it.content })
        assertEquals(false, ChatStorage.recentChats.value.single { it.id == meta.id }.unread)
        // The file is read too, so the cleared mark must be saved to disk, not only held in
        // memory.
        val saved = AppPaths.fileSystem.read(AppPaths.chats.resolve("${meta.id}.json")) { readUtf8() }
        assertTrue("\"unread\":false" in saved && "an old chat" in saved, saved)
        controller.dispose()
    }

    @Test
    fun `a character is submitted to Explore and listed as the user's`() = runBlocking {
        val api = ExploreApi()
        val error = mutableStateOf<String?>(null)
        val submitting = mutableStateOf(true)
        // An imported card's own PNG as the portrait, beside a picked JPEG wallpaper.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
        // Each call builds the action with a new name, while error and submitting are shared, so
        // they can be checked after a call.
        suspend fun submit(name: String, submitted: () -> Unit) = ExploreSubmitAction(
            "Sign in first", api, mutableStateListOf(
                "Hi again",
            ), mutableStateListOf("fantasy"), submitted, error, submitting,
            mutableStateOf(name), mutableStateOf("A tagline"), mutableStateOf("desc"), mutableStateOf("calm"),
            mutableStateOf("a lake"), mutableStateOf("Hello"), mutableStateOf(""), mutableStateOf(ModifierRules()),
            mutableStateOf(png), mutableStateOf<ByteArray?>(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 4)),
        )
        AuthManager.signOut()
        // Signed out, the action sets the sign-in message as the error, turns submitting off and
        // never calls submitted.
        submit("Nobody") { error("must not submit signed out") }
        assertEquals("Sign in first", error.value)
        assertEquals(false, submitting.value)

        AuthManager.devLogin("explore@example.com")
        var done = false
        submit("Lake Spirit") { done = true }
        assertTrue(done)
        // With a fresh access token, myListings returns exactly one listing, the one just
        // submitted.
        val mine = api.myListings(AuthManager.ensureFreshAccess()!!).single()
        assertEquals(listOf("Lake Spirit", "A tagline"), listOf(mine.meta.name, mine.meta.tagline))
        assertEquals(listOf("fantasy"), mine.meta.tags)
        // The new listing also appears among the public listings.
        assertTrue(api.listings().any { it.id == mine.id })
        // The stored image comes back byte for byte as the portrait array, not the wallpaper
        // bytes.
        assertEquals(png.toList(), api.image(mine.imageUrl!!).toList())
        AuthManager.signOut()
    }
}
