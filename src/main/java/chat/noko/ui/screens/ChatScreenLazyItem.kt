/*
 * Renders one entry of a lazy chat list. It takes the message at the given index and decides
 * whether that entry shows a typing indicator or a message bubble. It then hands the message and
 * all its configuration to ChatMessageAnimatedContent inside an AnimatedContent that morphs
 * between the two. One instance serves every index of items, and only the index changes per call.
 * The controller, the messages list and both editing MutableStates are passed through unchanged,
 * so all items rendered by one instance share them.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionController
import chat.noko.core.StreamCompleteNotifier
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset

/**
 * Item content for a lazy chat list. Parameters ending in State are State objects whose value
 * is read during composition, so a change to them recomposes the item. The plain values are
 * captured when this object is built and stay fixed until a new instance is made.
 */
class ChatScreenLazyItem(
    private val items: List<ChatMessage>,
    private val lastMsg: ChatMessage?,
    private val reduceMotionState: State<Boolean>,
    private val isGeneratingState: State<Boolean>,
    private val activeCharacter: PersonaEntry?,
    private val activePersona: PersonaEntry?,
    private val quotaExceeded: Boolean,
    private val controller: ChatSessionController,
    private val modelIdState: State<String>,
    private val apiKeyState: State<String>,
    private val activePreset: PromptPreset,
    private val internalThoughts: Boolean,
    private val replyLength: String,
    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val livePresetIdState: State<String>,
    private val liveInternalThoughtsState: State<Boolean>,
    private val liveReplyLengthState: State<String>,
    private val rememberChatPersonaState: State<Boolean>,
    private val selectedPersonaIdState: State<String>,
    private val allEntriesState: State<List<PersonaEntry>>,
    private val streamNotificationsState: State<Boolean>,
    private val isVisible: Boolean,
    private val commonYouFallback: String,
    private val turnTooBigHint: String,
    private val swipeRetryHint: String,
    private val sessionExpiredMsg: String,
    private val notificationTitleTemplates: List<String>,
    private val aiFallbackName: String,
    private val chatHaptics: ChatHaptics,
    private val streamCompleteNotifier: StreamCompleteNotifier,
    private val messages: SnapshotStateList<ChatMessage>,
    private val showAvatarsState: State<Boolean>,
    private val showNamesState: State<Boolean>,
    private val editingMessageIdxState: MutableState<Int?>,
    private val editingTextState: MutableState<String>
) {
    // The typing and streaming flags hold only for the last message while generation runs and the
    // message has the assistant role. Blank content with no reasoning selects the typing
    // indicator, and non-blank content marks the bubble as streaming.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be valid for items.
            val msg = items[index]
            // Matching is by id, not position. If lastMsg is null, no item counts as last, so
            // neither flag below can be true for any index.
            val isLast = msg.id == lastMsg?.id
            // Both null and an empty string count as no reasoning. Visible reasoning keeps the
            // typing indicator off even while content is still blank, so the bubble is shown
            // instead.
            val hasVisibleReasoning = !msg.reasoning.isNullOrEmpty()
            // The typing indicator and the message bubble morph into each other within the same item.
            val showTypingHere = isGeneratingState.value && isLast &&
                msg.role == ChatMessage.Role.ASSISTANT && msg.content.isBlank() && !hasVisibleReasoning
            // This flag needs non-blank content and showTypingHere needs blank content, so the two
            // are never true together. Both can be false at once: for example, a generating last
            // assistant message with blank content and some reasoning shows neither the indicator
            // nor streaming.
            val isStreamingThis = isGeneratingState.value && isLast &&
                msg.role == ChatMessage.Role.ASSISTANT && msg.content.isNotBlank()
            // The transition spec is remembered keyed on the State object rather than its value,
            // so it is rebuilt only when a different State instance arrives. The content lambda
            // passes its own showTypingMorph rather than showTypingHere, so during a morph the
            // outgoing and incoming contents each render with their own state.
            AnimatedContent(
                targetState = showTypingHere,
                transitionSpec = remember(reduceMotionState) { reduceMotionTransition(reduceMotionState) },
                label = "bubble_typing_morph"
            ) { showTypingMorph ->
                // Typing indicator and bubble, with the bubble's row actions.
                ChatMessageAnimatedContent(
                    activeCharacter,
                    msg,
                    activePersona,
                    isStreamingThis,
                    quotaExceeded,
                    controller,
                    modelIdState,
                    apiKeyState,
                    activePreset,
                    internalThoughts,
                    replyLength,
                    nokoPolkitTrimEmojis,
                    nokoPolkitStructureActions,
                    livePresetIdState,
                    liveInternalThoughtsState,
                    liveReplyLengthState,
                    rememberChatPersonaState,
                    selectedPersonaIdState,
                    allEntriesState,
                    streamNotificationsState,
                    isVisible,
                    commonYouFallback,
                    turnTooBigHint,
                    swipeRetryHint,
                    sessionExpiredMsg,
                    notificationTitleTemplates,
                    aiFallbackName,
                    chatHaptics,
                    streamCompleteNotifier,
                    messages,
                    isLast,
                    showAvatarsState,
                    reduceMotionState,
                    showNamesState,
                    isGeneratingState,
                    editingMessageIdxState,
                    editingTextState,
                )(this, showTypingMorph)
            }
    }
}
