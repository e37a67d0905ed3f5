/*
 * Checks model rules without a controller or server: how modifier values are clamped by a
 * character's two rule lists, which replies NokoGuard flags, how ChatMessage keeps its swipe
 * variants, and which messages PromptBuilder sends.
 */
package chat.noko.model

import chat.noko.core.NokoGuard
import chat.noko.core.PromptBuilder
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class RulesTest {
    @Test
    fun `modifiers are clamped by a character's rules`() {
        // A constraint without a value applies to a toggle, one with a value to a choice.
        val required = listOf(
            ModifierConstraint(MODIFIER_ID_INTERNAL_THOUGHTS),
            ModifierConstraint(MODIFIER_ID_REPLY_LENGTH, REPLY_LENGTH_SHORT),
        )
        assertEquals(
            true,
            clampToggleModifier(MODIFIER_ID_INTERNAL_THOUGHTS, false, required, listOf(MODIFIER_ID_INTERNAL_THOUGHTS)),
        )
        assertEquals(
            false,
            clampToggleModifier(MODIFIER_ID_AUTO_FORMAT, true, required, listOf(MODIFIER_ID_AUTO_FORMAT)),
        )
        // With no rules the chosen value stands.
        assertEquals(true, clampToggleModifier(MODIFIER_ID_AUTO_FORMAT, true, emptyList(), emptyList()))
        assertEquals(
            REPLY_LENGTH_SHORT,
            clampChoiceModifier(MODIFIER_ID_REPLY_LENGTH, REPLY_LENGTH_LONG, REPLY_LENGTH_AUTO, required, emptyList()),
        )
        // An id in the last list falls back to the default passed in, auto, instead of the chosen
        // long.
        assertEquals(
            REPLY_LENGTH_AUTO,
            clampChoiceModifier(
                MODIFIER_ID_REPLY_LENGTH,
                REPLY_LENGTH_LONG,
                REPLY_LENGTH_AUTO,
                emptyList(),
                listOf(MODIFIER_ID_REPLY_LENGTH),
            ),
        )
        assertEquals(
            REPLY_LENGTH_LONG,
            clampChoiceModifier(
                MODIFIER_ID_REPLY_LENGTH,
                REPLY_LENGTH_LONG,
                REPLY_LENGTH_AUTO,
                emptyList(),
                emptyList(),
            ),
        )
        // The catalog's reply-length values are only short and long; auto is not among them.
        assertEquals(
            listOf(REPLY_LENGTH_SHORT, REPLY_LENGTH_LONG),
            MODIFIER_CATALOG.first { it.id == MODIFIER_ID_REPLY_LENGTH }.values,
        )
    }

    @Test
    fun `the guard blocks a long echo of the user, not a short one or a name without a persona`() {
        val long = "x".repeat(80)
        val history = listOf(ChatMessage(role = ChatMessage.Role.USER, content = long))
        // An 80-character user line repeated in a reply is flagged NG-REP.
        assertEquals("NG-REP", NokoGuard.scan("so $long", history = history)?.code)
        // A line that opens with a name and a colon is not flagged when no persona is given.
        assertNull(NokoGuard.scan("Ann: is a nice name", persona = null))
        // Echoing a one-character user line is too short to count as a repeat.
        assertNull(
            NokoGuard.scan("I said x", history = listOf(ChatMessage(role = ChatMessage.Role.USER, content = "x"))),
        )
    }

    @Test
    fun `regenerations and swipes keep every variant`() {
        val first = ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "first", reasoning = "r1", isError = true)
        // addRegeneration appends an empty variant, makes it active and clears isError and
        // reasoning on the message.
        val regen = first.addRegeneration()
        assertEquals(listOf("first", ""), regen.swipeAlternatives.map { it.content })
        assertEquals(1, regen.activeIndex)
        assertEquals(false, regen.isError)
        assertNull(regen.reasoning)
        // syncActiveAlternative writes the edited content and flags into the active variant, so
        // swiping away and back keeps them.
        val second = regen.copy(content = "second", polkitActionsStructured = true).syncActiveAlternative()
        val back = second.swipeTo(0)
        assertEquals("first", back.content)
        assertEquals("r1", back.reasoning)
        // Flags belong to each variant: variant 0 keeps its own false polkitActionsStructured.
        assertEquals(false, back.polkitActionsStructured)
        assertEquals("second", back.swipeTo(1).content)
        assertEquals(true, back.swipeTo(1).polkitActionsStructured)
        // Swiping to the active index, or to one out of range, returns the very same instance.
        assertSame(back, back.swipeTo(0))
        assertSame(back, back.swipeTo(5))
        // On a message whose last variant is blank, recoverFromBlankRegeneration removes that
        // variant and returns to the first; without variants it returns null.
        val recovered = regen.recoverFromBlankRegeneration()!!
        assertEquals(listOf("first"), recovered.swipeAlternatives.map { it.content })
        assertEquals(0, recovered.activeIndex)
        assertEquals("first", recovered.content)
        assertNull(ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "").recoverFromBlankRegeneration())
        // The edit was not synced, yet it survives swiping away and back, so swipeTo saves the
        // current content into the active variant before leaving it.
        val edited = second.copy(content = "edited").swipeTo(0).swipeTo(1)
        assertEquals("edited", edited.content)
    }

    @Test
    fun `the prompt skips failed replies and adds the continue nudge`() {
        val history = listOf(
            ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "Hi", isGreeting = true),
            ChatMessage(role = ChatMessage.Role.USER, content = "Hello"),
            ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "oops", isError = true),
            ChatMessage(role = ChatMessage.Role.ASSISTANT, content = " "),
        )
        // The error reply and the blank reply are skipped, the greeting stays as an assistant
        // turn, and the nudge comes last as a system message.
        assertEquals(
            listOf("assistant:Hi", "user:Hello", "system:go on"),
            PromptBuilder.buildMessages(history, "go on").map { "${it.role}:${it.content}" },
        )
    }
}
