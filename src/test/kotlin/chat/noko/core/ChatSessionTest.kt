package chat.noko.core

import chat.noko.awaitValue
import chat.noko.character
import chat.noko.model.ChatMessage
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
        controller.newChat(testContext(), greetingCharacter = character(alternates = listOf("Hi {{USER}}!", "<BOT> waves.")), greetingUserName = "Ann")
        val greeting = controller.messages.single()
        assertTrue(greeting.isGreeting)
        assertEquals("Hello Ann, I am Yuki.", greeting.content)
        assertEquals(listOf("Hello Ann, I am Yuki.", "Hi Ann!", "Yuki waves."), greeting.swipeAlternatives.map { it.content })
        assertEquals("Yuki", greeting.senderName)
        controller.seedGreetingIfEmpty(character(), "Ann")
        assertEquals(1, controller.messages.size)
        assertNull(buildGreetingMessage(character(greeting = " "), "Ann"))
        assertEquals("Hello User, I am Yuki.", buildGreetingMessage(character(), "")!!.content)
        controller.dispose()
    }

    @Test
    fun `a chat is saved and opened again, but not a secret or greeting-only one`() = runBlocking(Dispatchers.Main) {
        val ch = character(id = "save-char")
        val ctx = testContext(character = ch)
        val controller = ChatSessionController()
        controller.newChat(ctx, secret = true, greetingCharacter = ch, greetingUserName = "Ann")
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "secret words"))
        controller.save(ctx)
        controller.newChat(ctx, greetingCharacter = ch, greetingUserName = "Ann")
        controller.save(ctx)
        controller.messages.add(ChatMessage(role = ChatMessage.Role.USER, content = "**Hi**\nthere"))
        val id = controller.currentChatId.value
        controller.save(ctx)
        val meta = ChatStorage.recentChats.awaitValue { list -> list.any { it.id == id } }.first { it.id == id }
        assertEquals("You: Hi there", meta.preview)
        assertEquals(1, meta.messageCount)
        assertEquals(listOf(id), ChatStorage.recentChats.value.filter { it.characterId == "save-char" }.map { it.id })

        val reopened = ChatSessionController()
        reopened.openRecent(meta)
        assertEquals(listOf("Hello Ann, I am Yuki.", "**Hi**\nthere"), reopened.messages.map { it.content })
        val fromDisk = withContext(Dispatchers.IO) { ChatStorage.loadChat(id) }
        assertEquals(2, fromDisk!!.size)
        controller.dispose(); reopened.dispose()
    }
}
