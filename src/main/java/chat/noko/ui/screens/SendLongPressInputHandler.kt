/*
 * Builds the pointer-input handler that attaches the Send long-press detection, running
 * sendLongPressGesture once per gesture unless the quota is exceeded. Every argument except
 * quotaExceeded is forwarded unchanged to sendLongPressGesture. Plain values such as
 * quotaExceeded, activeCharacter or replyLength are captured when the handler is built, while the
 * State arguments are read only when a press fires. Changes to the plain values therefore reach
 * the detection only through a newly built handler.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionController
import chat.noko.core.SendLongPressAction
import chat.noko.core.StreamCompleteNotifier
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.ui.platform.NokoHaptics

// Detect only the long-press on Send; nothing is detected while the
// quota is exceeded.
internal fun sendLongPressInputHandler(
    quotaExceeded: Boolean,
    haptics: NokoHaptics,
    onToggleZenMode: () -> Unit,
    sendLongPressActionState: State<SendLongPressAction>,
    controller: ChatSessionController,
    activeCharacter: PersonaEntry?,
    activePersona: PersonaEntry?,
    activePreset: PromptPreset,
    internalThoughts: Boolean,
    replyLength: String,
    nokoPolkitTrimEmojis: Boolean,
    nokoPolkitStructureActions: Boolean,
    isVisible: Boolean,
    commonYouFallback: String,
    turnTooBigHint: String,
    swipeRetryHint: String,
    sessionExpiredMsg: String,
    notificationTitleTemplates: List<String>,
    aiFallbackName: String,
    chatHaptics: ChatHaptics,
    streamCompleteNotifier: StreamCompleteNotifier,
    modelIdState: State<String>,
    apiKeyState: State<String>,
    livePresetIdState: State<String>,
    liveInternalThoughtsState: State<Boolean>,
    liveReplyLengthState: State<String>,
    rememberChatPersonaState: State<Boolean>,
    selectedPersonaIdState: State<String>,
    allEntriesState: State<List<PersonaEntry>>,
    streamNotificationsState: State<Boolean>,
    sendBlockUntilMsState: MutableState<Long>,
): PointerInputEventHandler = PointerInputEventHandler {
    // quotaExceeded is checked once, when the handler's coroutine starts. If it is true, the block
    // returns at once without awaiting or consuming any events, so a long press on Send does
    // nothing and sendBlockUntilMs is never armed from here.
    if (!quotaExceeded) {
        // awaitEachGesture runs the block once per gesture and waits for every pointer to lift
        // before starting the next one. One held press therefore fires at most one action, and a
        // fresh press is needed to fire another.
        awaitEachGesture {
            // Each parameter is forwarded by name with the same value. Several String and Boolean
            // arguments share a type, so keeping the names aligned with sendLongPressGesture stops
            // two of them from being silently swapped.
            sendLongPressGesture(
                haptics = haptics,
                onToggleZenMode = onToggleZenMode,
                sendLongPressActionState = sendLongPressActionState,
                controller = controller,
                activeCharacter = activeCharacter,
                activePersona = activePersona,
                activePreset = activePreset,
                internalThoughts = internalThoughts,
                replyLength = replyLength,
                nokoPolkitTrimEmojis = nokoPolkitTrimEmojis,
                nokoPolkitStructureActions = nokoPolkitStructureActions,
                isVisible = isVisible,
                commonYouFallback = commonYouFallback,
                turnTooBigHint = turnTooBigHint,
                swipeRetryHint = swipeRetryHint,
                sessionExpiredMsg = sessionExpiredMsg,
                notificationTitleTemplates = notificationTitleTemplates,
                aiFallbackName = aiFallbackName,
                chatHaptics = chatHaptics,
                streamCompleteNotifier = streamCompleteNotifier,
                modelIdState = modelIdState,
                apiKeyState = apiKeyState,
                livePresetIdState = livePresetIdState,
                liveInternalThoughtsState = liveInternalThoughtsState,
                liveReplyLengthState = liveReplyLengthState,
                rememberChatPersonaState = rememberChatPersonaState,
                selectedPersonaIdState = selectedPersonaIdState,
                allEntriesState = allEntriesState,
                streamNotificationsState = streamNotificationsState,
                sendBlockUntilMsState = sendBlockUntilMsState,
            )
        }
    }
}
