/*
 * Exercises the chat UI components under Compose's test runner: the modifier-rule editor together
 * with its summary and the pure helpers on ModifierRules, the AI modifiers card that writes into
 * SettingsManager, the auto-format footer of MessageBubble, and the alpha arithmetic of
 * PaneFadeThrough. The card and bubble tests go through the shared SettingsManager, so each one
 * sets the values it needs first and puts back the ones it changed at the end, leaving later tests
 * no open chat or enabled auto format.
 */
package chat.noko.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import chat.noko.awaitValue
import chat.noko.core.SettingsManager
import chat.noko.model.ChatMessage
import chat.noko.model.MODIFIER_CATALOG
import chat.noko.model.MODIFIER_ID_INTERNAL_THOUGHTS
import chat.noko.model.MODIFIER_ID_REPLY_LENGTH
import chat.noko.model.ModifierConstraint
import chat.noko.ui.components.AiModifiersCard
import chat.noko.ui.components.MessageBubble
import chat.noko.ui.components.ModifierConstraintState
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesEditor
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.PaneFadeThrough
import chat.noko.ui.components.modifierRulesSaver
import chat.noko.ui.components.stateFor
import chat.noko.ui.components.withRequiredValue
import chat.noko.ui.components.withState
import androidx.compose.runtime.saveable.SaverScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ComponentsTest {
    /**
     * Both entries are looked up by id in the catalog; first throws when an id is missing, so each
     * test would fail while the class is being built.
     */
    private val replyLength = MODIFIER_CATALOG.first { it.id == MODIFIER_ID_REPLY_LENGTH }
    private val thoughts = MODIFIER_CATALOG.first { it.id == MODIFIER_ID_INTERNAL_THOUGHTS }

    @Test
    fun `modifier rules are edited, summarised and kept across a restore`() = runComposeUiTest {
        // Keeping the rules in a mutable state lets onRulesChange recompose both the editor and
        // the summary, and lets the test read what the editor wrote.
        val rules = mutableStateOf(ModifierRules())
        setContent {
            ModifierRulesEditor(rules.value, onRulesChange = { rules.value = it })
            ModifierRulesSummary(rules.value)
        }
        onNodeWithText("No modifier rules").assertExists()
        // The editor lists internal thoughts before reply length, so the second Required button
        // belongs to reply length; the assertion shows a newly required reply length starts with
        // the value "short".
        onAllNodesWithText("Required")[1].performClick() // reply length
        assertEquals(listOf(ModifierConstraint(MODIFIER_ID_REPLY_LENGTH, "short")), rules.value.required)
        // The value choices belong to the required reply length; picking Long replaces "short",
        // and the summary joins state and value as "Required · Long".
        onAllNodesWithText("Long")[0].performClick()
        onNodeWithText("Required · Long").assertExists()
        onAllNodesWithText("Blocked")[0].performClick() // internal thoughts
        // Blocked ids are kept as a plain list of ids with no value, unlike required ones.
        assertEquals(listOf(MODIFIER_ID_INTERNAL_THOUGHTS), rules.value.blocked)

        // One id is never both required and blocked; values change only for required ids.
        val both = ModifierRules().withState(
            thoughts,
            ModifierConstraintState.REQUIRED,
        ).withState(thoughts, ModifierConstraintState.BLOCKED)
        // Choosing BLOCKED after REQUIRED replaces the earlier state instead of adding a second
        // one for the same id.
        assertEquals(ModifierConstraintState.BLOCKED, both.stateFor(thoughts.id))
        assertTrue(both.required.isEmpty())
        // For a blocked id, withRequiredValue gives back rules equal to its input, so no value can
        // be attached.
        assertEquals(both, both.withRequiredValue(thoughts.id, "x"))
        // ANY undoes the block, so stateFor reports ANY again.
        assertEquals(
            ModifierConstraintState.ANY,
            both.withState(thoughts, ModifierConstraintState.ANY).stateFor(thoughts.id),
        )
        val saver = modifierRulesSaver
        // SaverScope { true } accepts every value as saveable; save must give a non-null result
        // (the !! throws otherwise), and the round trip is run on whatever the clicks above left
        // in the rules.
        val saved = with(saver) { SaverScope { true }.save(rules.value) }!!
        assertEquals(rules.value, saver.restore(saved))
    }

    @Test
    fun `the modifiers card writes the settings and locks while a chat is open`() = runComposeUiTest {
        // The starting values are written to completion before the card is composed, so each click
        // below moves a setting away from a known value: thoughts off, auto format off, reply
        // length auto.
        runBlocking {
            SettingsManager.setInternalThoughts(false)
            SettingsManager.setAutoFormat(false)
            SettingsManager.setReplyLength("auto")
        }
        // With no open chat the card's controls start enabled, which the mid-chat part below
        // contrasts with.
        SettingsManager.setMidChatActive(false)
        setContent { AiModifiersCard() }
        onNodeWithText("Internal thoughts").performClick()
        onNodeWithText("Long").performClick()
        onNodeWithText("Auto format").performClick()
        // waitForIdle lets the click handlers run before the flows are read; awaitValue is then
        // given a predicate for the value each click should produce.
        waitForIdle()
        runBlocking {
            SettingsManager.internalThoughts.awaitValue { it }
            assertEquals("long", SettingsManager.replyLength.awaitValue { it == "long" })
            // One click on Auto format is checked through two settings, nokoPolkitTrimEmojis and
            // nokoPolkitStructureActions, both expected true.
            SettingsManager.nokoPolkitTrimEmojis.awaitValue { it }
            assertTrue(SettingsManager.nokoPolkitStructureActions.first())
        }
        onNodeWithText("Long replies take longer and use more of your limit").assertExists()

        // The snapshot is set before midChatActive turns on; with a chat open the card shows the
        // hint below and Short is expected to be disabled.
        SettingsManager.setActiveChatSnapshot("default", false, "short")
        SettingsManager.setMidChatActive(true)
        waitForIdle()
        onNodeWithText("These follow the open chat while a chat is active").assertExists()
        onNodeWithText("Short").assertIsNotEnabled()
        // Both are cleared again so later tests start with no open chat.
        SettingsManager.setMidChatActive(false)
        SettingsManager.setActiveChatSnapshot(null, null, null)
    }

    @Test
    fun `the auto-format footer shows only under a reply that was changed`() = runComposeUiTest {
        // Auto format is on so the footer can show at all; it is switched off again at the end.
        runBlocking { SettingsManager.setAutoFormat(true) }
        fun reply(text: String, trimmed: Boolean) =
            ChatMessage(role = ChatMessage.Role.ASSISTANT, content = text, polkitEmojisTrimmed = trimmed)
        setContent {
            Column {
                // The two replies differ only in polkitEmojisTrimmed and every other MessageBubble
                // argument is the same, so a count of one footer ties it to the trimmed flag.
                listOf(reply("Tidied", trimmed = true), reply("Untouched", trimmed = false)).forEach {
                    MessageBubble(it, null, null, false, false, true, false, false, null, null, null, null, null)
                }
            }
        }
        onAllNodesWithText("Auto-formatted").assertCountEquals(1)
        runBlocking { SettingsManager.setAutoFormat(false) }
    }

    @Test
    fun `panes fade through and park once hidden`() = runBlocking {
        val fade = PaneFadeThrough(initialPane = 1, paneCount = 4, chatPane = 1)
        assertEquals(listOf(0f, 1f, 0f, 0f), (0..3).map { fade.paneAlpha(it) })
        // From settings (3) to explore (2): the outgoing pane is gone by 35 %, the incoming one waits for it.
        fade.paneAlphaStart[3] = 1f
        // The outgoing pane's starting alpha is set by hand to 1 so its fade can be measured from
        // a known value.
        fade.fadeFrom = 3; fade.fadeTo = 2
        // At progress 0.175, halfway to the 0.35 point, the outgoing pane has gone from 1 to 0.5
        // while the incoming pane has not begun.
        fade.tabFade.snapTo(0.175f)
        assertEquals(0.5f, fade.paneAlpha(3), 0.001f)
        assertEquals(0f, fade.paneAlpha(2), 0.001f)
        // At 0.675 the incoming pane is at 0.5, which matches a straight rise from 0.35 to 1:
        // (0.675 − 0.35) / (1 − 0.35) = 0.5.
        fade.tabFade.snapTo(0.675f)
        assertEquals(0f, fade.paneAlpha(3), 0.001f)
        assertEquals(0.5f, fade.paneAlpha(2), 0.001f)
        // The pane that faded out and is not selected counts as parked; the selected tab does not.
        assertTrue(fade.paneParked(3, selectedTab = 2))
        assertFalse(fade.paneParked(2, selectedTab = 2))
        // With the chat on one side the incoming pane rises over the whole fade.
        fade.fadeTo = 1
        // With the chat pane as the target the incoming alpha equals the progress itself, 0.675,
        // instead of the 0.5 an ordinary pane gets at the same point.
        assertEquals(0.675f, fade.paneAlpha(1), 0.001f)
    }
}
