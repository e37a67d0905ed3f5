/*
 * Feeds hand-built StreamEvent flows into ChatSessionController through its openStream parameter,
 * so no server is contacted, and inspects the message the run leaves behind. Both tests go through
 * reply, which sends one user message, waits for generation to end and returns the last message.
 * The contexts switch the persona guard or the emoji and action tidy-ups on and off.
 */
package chat.noko.core

import chat.noko.awaitValue
import chat.noko.core.api.StreamEvent
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.testContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** What the streaming run does with the events it gets: guard verdicts and the reply tidy-up. */
class StreamRulesTest {
    private val ann = PersonaEntry("ann", PersonaType.PERSONA, "Ann")

    private fun reply(ctx: ChatSessionContext, events: Flow<StreamEvent>): ChatMessage = runBlocking(Dispatchers.Main) {
        // openStream ignores both of its arguments and returns the given flow for every request.
        val controller = ChatSessionController(openStream = { _, _ -> events })
        controller.send(ctx, ChatMessage(role = ChatMessage.Role.USER, content = "Hi"))
        // The last message is read only after isGenerating turns false, so its text and flags are
        // final.
        controller.isGenerating.awaitValue { !it }
        controller.messages.last().also { controller.dispose() }
    }

    @Test
    fun `the guard blocks a reply mid-stream and at the end`() {
        val midStream = reply(testContext(persona = ann), flow {
            // Four hundred chunks and a 60 ms pause come before the line that opens with the
            // persona's name; the chunk after it carries the stop reason and must never reach the
            // content.
            repeat(400) { emit(StreamEvent.Content("x")) }
            delay(60)
            emit(StreamEvent.Content("\nAnn: I agree"))
            emit(StreamEvent.Content(" never shown", "stop"))
        })
        assertTrue(midStream.guardBlocked)
        assertEquals("Wrote the user's lines [NG-IMP]", midStream.guardReason)
        assertFalse(midStream.content.contains("never shown"))
        // A guard block is not counted as the user stopping the run.
        assertFalse(midStream.stoppedByUser)

        val atEnd = reply(testContext(persona = ann), flow { emit(StreamEvent.Content("Sure.\nAnn: yes", "stop")) })
        assertTrue(atEnd.guardBlocked)
        // When the offending line arrives only in the final chunk, the message is marked blocked
        // but keeps its text as received.
        assertEquals("Sure.\nAnn: yes", atEnd.content)
    }

    @Test
    fun `the tidy-up flags say what changed`() {
        val tidied = reply(testContext(trimEmojis = true, structure = true), flow {
            emit(StreamEvent.Reasoning("hmm"))
            emit(StreamEvent.Content("Hi 😀 (waves)", "stop"))
        })
        // With both tidy-ups on, "Hi 😀 (waves)" loses the emoji and its bracketed action becomes
        // an italic paragraph: "Hi", a blank line, then "*waves*".
        assertEquals("Hi\n\n*waves*", tidied.content)
        assertTrue(tidied.polkitEmojisTrimmed && tidied.polkitActionsStructured)
        // A Reasoning event fills reasoning and adds nothing to content.
        assertEquals("hmm", tidied.reasoning)

        val clean = reply(
            testContext(trimEmojis = true, structure = true),
            flow { emit(StreamEvent.Content("Hello.", "stop")) },
        )
        // Both flags stay false when there was nothing to change, even with the options on.
        assertFalse(clean.polkitEmojisTrimmed || clean.polkitActionsStructured)
        val off = reply(testContext(), flow { emit(StreamEvent.Content("Hi 😀", "stop")) })
        // With the default context the emoji is left in place.
        assertEquals("Hi 😀", off.content)
    }
}
