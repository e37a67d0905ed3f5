/*
 * Runs ChatSessionController on the main dispatcher to check how a chat begins, is saved and is
 * opened again. Each test seeds a chat through newChat with a greeting character and a user name.
 * It then adds messages straight into the messages list and calls save, setPersonaForChat or
 * switchCharacter. Results are read back in two ways: through ChatStorage.recentChats, awaited
 * because the list updates after the call returns, and through loadChat on the IO dispatcher.
 * Every test ends by calling dispose on each controller it made.
 */
package chat.noko.core

import chat.noko.awaitValue
import chat.noko.character
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.testContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatSessionTest {
    @Test
    fun `a greeting opens a chat with names filled in and alternates as swipes`() = runBlocking(Dispatchers.Main) {
        val controller = ChatSessionController()
        controller.newChat(
            testContext(),
            greetingCharacter = character(alternates = listOf("Hi {{USER}}!", "<BOT> waves.")),
            greetingUserName = "Ann",
        )
        // single() fails unless newChat left exactly one message, the greeting.
        val greeting = controller.messages.single()
        assertTrue(greeting.isGreeting)
        assertEquals("Hello Ann, I am Yuki.", greeting.content)
        // The main greeting comes first among the swipes and each alternate follows in order, with
        // both the {{USER}} and <BOT> forms replaced by the user and character names.
        assertEquals(
            listOf("Hello Ann, I am Yuki.", "Hi Ann!", "Yuki waves."),
            greeting.swipeAlternatives.map { it.content },
        )
        assertEquals("Yuki", greeting.senderName)
        // A chat that already holds a message is not seeded again, so the count stays at one.
        controller.seedGreetingIfEmpty(character(), "Ann")
        assertEquals(1, controller.messages.size)
        // A blank greeting yields null rather than a message with empty content.
        assertNull(buildGreetingMessage(character(greeting = " "), "Ann"))
        // An empty user name falls back to "User" in the filled-in text.
        assertEquals("Hello User, I am Yuki.", buildGreetingMessage(character(), "")!!.content)
        controller.dispose()
    }

    @Test
    fun `a chat is saved and opened again, but not a secret or greeting-only one`() = runBlocking(Dispatchers.Main) {
        val ch = character(id = "save-char")
        val ctx = testContext(character = ch)
        val controller = ChatSessionController()
        // The secret chat is saved too, yet the per-character check further down finds no entry
        // for it.
        controller.newChat(ctx, secret = true, greetingCharacter = ch, greetingUserName = "Ann")
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "secret words"))
        controller.save(ctx)
        // Saving while only the greeting is present must not list the chat either; the same chat
        // id is saved again once a user message exists.
        controller.newChat(ctx, greetingCharacter = ch, greetingUserName = "Ann")
        controller.save(ctx)
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "**Hi**\nthere"))
        // The id is read before saving so the awaited recentChats list can be searched for it.
        val id = controller.currentChatId.value
        controller.save(ctx)
        val meta = ChatStorage.recentChats.awaitValue { list -> list.any { it.id == id } }.first { it.id == id }
        // The preview drops the ** markers, folds the line break into a space and prefixes "You:
        // ", so "**Hi**\nthere" becomes "You: Hi there".
        assertEquals("You: Hi there", meta.preview)
        // messageCount counts only the user's message, not the greeting, while the file written
        // below still holds both.
        assertEquals(1, meta.messageCount)
        assertEquals(listOf(id), ChatStorage.recentChats.value.filter { it.characterId == "save-char" }.map { it.id })

        val reopened = ChatSessionController()
        reopened.openRecent(meta)
        // Reopening restores the raw text with its markers and line break; only the preview was
        // stripped.
        assertEquals(listOf("Hello Ann, I am Yuki.", "**Hi**\nthere"), reopened.messages.map { it.content })
        val fromDisk = withContext(Dispatchers.IO) { ChatStorage.loadChat(id) }
        assertEquals(2, fromDisk!!.size)
        controller.dispose(); reopened.dispose()
    }

    @Test
    fun `a persona chosen for one chat is saved with it`() = runBlocking(Dispatchers.Main) {
        val ch = character(id = "persona-char")
        val ann = PersonaEntry("chat-ann", PersonaType.PERSONA, "Ann")
        val bo = PersonaEntry("chat-bo", PersonaType.PERSONA, "Bo")
        val ctx = testContext(
            character = ch,
            persona = ann,
        ).copy(rememberChatPersona = true, allEntries = listOf(ch, ann, bo))
        val controller = ChatSessionController()
        controller.newChat(ctx, greetingCharacter = ch, greetingUserName = "Ann")
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "hi"))
        // No save follows, so the metadata awaited next must have been written by
        // setPersonaForChat itself.
        controller.setPersonaForChat(ctx, bo.id)
        val id = controller.currentChatId.value
        val meta = ChatStorage.recentChats.awaitValue { list -> list.any { it.id == id } }.first { it.id == id }
        // The preview takes the chosen persona's name as its prefix in place of "You".
        assertEquals(listOf(bo.id, "Bo", "Bo: hi"), listOf(meta.personaId, meta.personaName, meta.preview))
        controller.dispose()
    }

    @Test
    fun `a character switch leaves each chat in its own file with its own messages`() = runBlocking(Dispatchers.Main) {
        val first = character(id = "switch-a")
        val second = character(id = "switch-b")
        val controller = ChatSessionController()
        controller.newChat(
            testContext(first),
            characterId = first.id,
            greetingCharacter = first,
            greetingUserName = "Ann",
        )
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "to A"))
        val firstId = controller.currentChatId.value
        // The switch is expected to keep the first chat under its id and give the second character
        // a new chat id.
        controller.switchCharacter(testContext(first), second.id)
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "to B"))
        val secondId = controller.currentChatId.value
        // Only the second chat is saved here, so loading the first file relies on the switch
        // having stored it.
        controller.save(testContext(second))
        val metas = ChatStorage.recentChats.awaitValue { list -> list.any { it.id == secondId } }
            .filter { it.characterId.startsWith("switch-") }
        assertEquals(setOf(firstId to first.id, secondId to second.id), metas.map { it.id to it.characterId }.toSet())
        assertEquals(2, metas.size)
        val stored = withContext(Dispatchers.IO) {
            listOf(ChatStorage.loadChat(firstId), ChatStorage.loadChat(secondId))
        }
        // The last message in each file shows the two chats' messages did not mix.
        assertEquals(listOf("to A", "to B"), stored.map { it!!.last().content })
        controller.dispose()
    }
}
