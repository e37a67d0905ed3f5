/*
 * Wraps everything the chat controller needs to regenerate one message into a no-argument
 * callback. The constructor captures the preset, persona, character, flags, text strings, haptics,
 * notifier and several Compose State holders. invoke rebuilds a session context from them with
 * sessionCtx and passes it, along with the message id, to controller.regenerate.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.State

import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionController
import chat.noko.core.StreamCompleteNotifier
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset

/**
 * Implements () -> Unit, so an instance can go wherever a plain click callback is expected. Plain
 * values are fixed when the action is built, while the State holders are passed on unread, so
 * reading their current values is left to the code that receives them.
 */
class RegenerateMessageAction(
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
) : () -> Unit {
    override fun invoke() {
        // Only the message id is sent, not the captured message object, so regenerate gets no copy
        // of the message's content from here.
        controller.regenerate(
            sessionCtx(
                activePreset, activePersona, activeCharacter,
                internalThoughts, replyLength, nokoPolkitTrimEmojis, nokoPolkitStructureActions, isVisible,
                commonYouFallback, turnTooBigHint, swipeRetryHint, sessionExpiredMsg,
                notificationTitleTemplates, aiFallbackName, chatHaptics, streamCompleteNotifier,
                modelIdState, apiKeyState, livePresetIdState, liveInternalThoughtsState,
                liveReplyLengthState, rememberChatPersonaState, selectedPersonaIdState,
                allEntriesState, streamNotificationsState
            ),
            message.id
        )
    }
}
