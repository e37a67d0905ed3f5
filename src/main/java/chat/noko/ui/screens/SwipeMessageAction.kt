/*
 * Moves a chat message's active index by a direction and saves the chat when that changes
 * anything. The current list entry is looked up by id and replaced with the result of swipeTo. The
 * controller then saves, using a session context that sessionCtx builds from the same captured
 * values and State holders that RegenerateMessageAction uses.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionController
import chat.noko.core.StreamCompleteNotifier
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset

/**
 * Implements (Int) -> Unit, where the argument is an offset. For example, -1 with activeIndex 2
 * asks swipeTo for index 2 + (-1) = 1.
 */
class SwipeMessageAction(
    private val messages: SnapshotStateList<ChatMessage>,
    private val controller: ChatSessionController,
    private val message: ChatMessage,
    private val activePreset: PromptPreset,
    private val activePersona: PersonaEntry?,
    private val activeCharacter: PersonaEntry?,
    private val internalThoughts: Boolean,
    private val replyLength: String,
    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val isVisible: Boolean,
    private val commonYouFallback: String,
    private val turnTooBigHint: String,
    private val swipeRetryHint: String,
    private val sessionExpiredMsg: String,
    private val notificationTitleTemplates: List<String>,
    private val aiFallbackName: String,
    private val chatHaptics: ChatHaptics,
    private val streamCompleteNotifier: StreamCompleteNotifier,
    private val modelIdState: State<String>,
    private val apiKeyState: State<String>,
    private val livePresetIdState: State<String>,
    private val liveInternalThoughtsState: State<Boolean>,
    private val liveReplyLengthState: State<String>,
    private val rememberChatPersonaState: State<Boolean>,
    private val selectedPersonaIdState: State<String>,
    private val allEntriesState: State<List<PersonaEntry>>,
    private val streamNotificationsState: State<Boolean>,
) : (Int) -> Unit {
    override fun invoke(direction: Int) {
        val msgIdx = messages.indexOfFirst { it.id == message.id }
        if (msgIdx >= 0) {
            // Reads the list's current entry rather than the captured message, so an index already
            // changed by an earlier swipe is the starting point.
            val current = messages[msgIdx]
            val swiped = current.swipeTo(current.activeIndex + direction)
            // swipeTo hands back the same instance when there is nothing to switch to
            if (swiped !== current) {
                messages[msgIdx] = swiped
                // A save only follows a real change, so a swipe that returns the same instance
                // writes nothing.
                controller.save(
                    sessionCtx(
                        activePreset, activePersona, activeCharacter,
                        internalThoughts, replyLength, nokoPolkitTrimEmojis, nokoPolkitStructureActions, isVisible,
                        commonYouFallback, turnTooBigHint, swipeRetryHint, sessionExpiredMsg,
                        notificationTitleTemplates, aiFallbackName, chatHaptics, streamCompleteNotifier,
                        modelIdState, apiKeyState, livePresetIdState, liveInternalThoughtsState,
                        liveReplyLengthState, rememberChatPersonaState, selectedPersonaIdState,
                        allEntriesState, streamNotificationsState
                    )
                )
            }
        }
    }
}
