/*
 * Renders one chat message row as the body of an AnimatedContent transition, switching on the
 * typing flag between a typing indicator and a message bubble. The class is built with fixed
 * snapshot values plus State handles, and invoke reads those handles during composition, so
 * changes to settings such as avatars, names, reduced motion or generation status recompose the
 * row. Each row action object is created inside remember, keyed on the inputs it captures, so the
 * same callback instance survives recomposition until one of those keys changes. An action is
 * built only when its gating condition holds; otherwise MessageBubble receives null for that
 * callback.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedContentScope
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
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_assistant
import chat.noko.ui.components.MessageBubble
import chat.noko.ui.components.TypingIndicator
import org.jetbrains.compose.resources.stringResource

/**
 * The per-message `AnimatedContent` body: shows a [TypingIndicator] while [typing] is true,
 * otherwise the [MessageBubble] with its remembered row actions.
 *
 * State values are read through the captured [State] handles inside [invoke].
 */
internal class ChatMessageAnimatedContent(
    private val activeCharacter: PersonaEntry?,
    private val message: ChatMessage,
    private val activePersona: PersonaEntry?,
    private val isStreamingThis: Boolean,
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
    private val isLast: Boolean,
    private val showAvatarsState: State<Boolean>,
    private val reduceMotionState: State<Boolean>,
    private val showNamesState: State<Boolean>,
    private val isGeneratingState: State<Boolean>,
    private val editingMessageIdxState: MutableState<Int?>,
    private val editingTextState: MutableState<String>,
) {
    // As an operator, invoke lets an instance be called like a composable lambda with the
    // transition scope and the current typing target.
    @Composable
    operator fun invoke(scope: AnimatedContentScope, typing: Boolean) {
        // While typing is true, none of the message actions below are created or remembered; they
        // appear once the transition settles on the bubble.
        if (typing) {
            // Typing indicator, falling back to the generic assistant name.
            val typerName = activeCharacter?.name ?: stringResource(Res.string.common_assistant)
            TypingIndicator(
                characterName = typerName,
                avatarUri = activeCharacter?.avatarFileName,
                showAvatar = showAvatarsState.value,
                reduceMotion = reduceMotionState.value,
            )
        } else {
            // Each State is read once into a local, so every use in this pass sees the same value,
            // and reading .value subscribes this composable to later changes.
            val showAvatarsNow = showAvatarsState.value
            val showNamesNow = showNamesState.value
            val reduceMotionNow = reduceMotionState.value
            // isGeneratingNow feeds both the bubble's isGenerating flag and the onSwipeTo gate, so
            // swiping is withdrawn while any generation runs.
            val isGeneratingNow = isGeneratingState.value
            MessageBubble(
                message = message,
                activePersona = activePersona,
                activeCharacter = activeCharacter,
                showAvatar = showAvatarsNow,
                showName = showNamesNow,
                reduceMotion = reduceMotionNow,
                isStreaming = isStreamingThis,
                isGenerating = isGeneratingNow,
                onRegenerate = if (message.role == ChatMessage.Role.ASSISTANT && !message.isGreeting && !quotaExceeded) {
                    // Regenerate is offered only for assistant messages that are not the greeting,
                    // and only while quota is not exceeded. State handles are keyed by identity,
                    // not by their current value, so a value change alone keeps the same action
                    // object.
                    remember(
                        controller, modelIdState, apiKeyState, activePreset, activePersona, activeCharacter,
                        internalThoughts, replyLength, nokoPolkitTrimEmojis, nokoPolkitStructureActions,
                        livePresetIdState, liveInternalThoughtsState, liveReplyLengthState,
                        rememberChatPersonaState, selectedPersonaIdState, allEntriesState, streamNotificationsState,
                        isVisible, commonYouFallback, turnTooBigHint, swipeRetryHint, sessionExpiredMsg,
                        notificationTitleTemplates, aiFallbackName, chatHaptics, streamCompleteNotifier,
                        message,
                    ) {
                        // Arguments are positional and must follow RegenerateMessageAction's
                        // parameter order. Several adjacent String parameters, from
                        // commonYouFallback through sessionExpiredMsg, would still compile if
                        // swapped, so reorder them with care.
                        RegenerateMessageAction(
                            controller, message, activePreset, activePersona, activeCharacter,
                            internalThoughts, replyLength, nokoPolkitTrimEmojis, nokoPolkitStructureActions,
                            isVisible,
                            commonYouFallback, turnTooBigHint, swipeRetryHint, sessionExpiredMsg,
                            notificationTitleTemplates, aiFallbackName, chatHaptics, streamCompleteNotifier,
                            modelIdState, apiKeyState, livePresetIdState, liveInternalThoughtsState,
                            liveReplyLengthState, rememberChatPersonaState, selectedPersonaIdState,
                            allEntriesState, streamNotificationsState,
                        )
                    }
                } else null,
                onEdit = if (!message.isGreeting) remember(messages, message) {
                    // Edit is available on every non-greeting message, and the action receives the
                    // writable editing index and text states. For deletion, non-greeting rows
                    // split on isLast: the last row gets RemoveMessageAction and earlier rows get
                    // TrimMessagesAfterAction. Each non-greeting row therefore has exactly one
                    // delete callback, and greetings have none.
                    SelectMessageForEditAction(messages, message, editingMessageIdxState, editingTextState)
                } else null,
                onDelete = if (!message.isGreeting && !isLast) remember(
                    messages,
                    message,
                ) { TrimMessagesAfterAction(messages, message) } else null,
                onDeleteLast = if (!message.isGreeting && isLast) remember(
                    messages,
                    message,
                ) { RemoveMessageAction(messages, message) } else null,
                onSwipeTo = if (message.role == ChatMessage.Role.ASSISTANT &&
                    message.swipeCount > 1 &&
                    !isGeneratingNow &&
                    (message.isGreeting || !quotaExceeded)
                ) remember(
                    messages, message, controller, modelIdState, apiKeyState, activePreset, activePersona,
                    activeCharacter, internalThoughts, replyLength, nokoPolkitTrimEmojis,
                    nokoPolkitStructureActions, livePresetIdState, liveInternalThoughtsState,
                    liveReplyLengthState, rememberChatPersonaState, selectedPersonaIdState,
                    allEntriesState, streamNotificationsState, isVisible, commonYouFallback,
                    turnTooBigHint, swipeRetryHint, sessionExpiredMsg, notificationTitleTemplates,
                    aiFallbackName, chatHaptics, streamCompleteNotifier,
                ) {
                    // Swipe requires an assistant message with more than one swipe and no
                    // generation in progress. A greeting bypasses the quota check, while other
                    // replies need quota. For example, a greeting with swipeCount 3 stays
                    // swipeable when quota is exceeded, a normal reply in the same state does not,
                    // and any message with swipeCount 1 gets null. SwipeMessageAction takes
                    // messages first, then the same argument order as RegenerateMessageAction.
                    SwipeMessageAction(
                        messages, controller, message, activePreset, activePersona, activeCharacter,
                        internalThoughts, replyLength, nokoPolkitTrimEmojis, nokoPolkitStructureActions,
                        isVisible,
                        commonYouFallback, turnTooBigHint, swipeRetryHint, sessionExpiredMsg,
                        notificationTitleTemplates, aiFallbackName, chatHaptics, streamCompleteNotifier,
                        modelIdState, apiKeyState, livePresetIdState, liveInternalThoughtsState,
                        liveReplyLengthState, rememberChatPersonaState, selectedPersonaIdState,
                        allEntriesState, streamNotificationsState,
                    )
                } else null,
            )
        }
    }
}
