/*
 * Turns a long-press on Send into one of the configured shortcut actions, handling one gesture per
 * call as an AwaitPointerEventScope extension; sendLongPressInputHandler calls it again for each
 * new gesture. Most parameters are not used here: they are forwarded unchanged to startNewChat.
 * The action setting is read from its State when the press fires, so the latest choice applies
 * rather than the one current when the handler was built.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionController
import chat.noko.core.SendLongPressAction
import chat.noko.core.StreamCompleteNotifier
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.ui.platform.NokoHaptics
import kotlin.time.Clock

// Long-press detection on the chat-screen Send button.
//
// Waits for a down, then for a long-press on that pointer. If one
// fires and a long-press action is configured, it plays the haptic,
// runs the configured action (toggle zen mode, new chat or new secret
// chat) and arms a 500 ms window in `sendBlockUntilMs` during which
// sends are blocked.
internal suspend fun AwaitPointerEventScope.sendLongPressGesture(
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
) {
    // With requireUnconsumed = false, a down that another pointer handler on the same element has
    // already consumed still starts detection, so this can run alongside other handlers on the
    // button.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Null comes back when the pointer is lifted or the gesture is cancelled before the long-press
    // timeout. In that case nothing below runs, so a short tap neither plays the haptic nor
    // touches sendBlockUntilMs.
    val longPress = awaitLongPressOrCancellation(down.id)
    // With NOTHING configured, a held press plays no haptic and arms no send block, just as if the
    // press had been cancelled.
    if (longPress != null && sendLongPressActionState.value != SendLongPressAction.NOTHING) {
        haptics.longPress()
        // The action State is read again here. Whichever branch runs finishes before the send
        // block is armed below.
        when (sendLongPressActionState.value) {
            SendLongPressAction.ZEN -> onToggleZenMode()
            // The NEW_CHAT and NEW_SECRET_CHAT calls differ only in secret. A parameter added to
            // startNewChat must be threaded through both calls, through this function's signature
            // and through sendLongPressInputHandler.
            SendLongPressAction.NEW_CHAT -> startNewChat(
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
                secret = false,
            )
            SendLongPressAction.NEW_SECRET_CHAT -> startNewChat(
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
                secret = true,
            )
            // This branch keeps the when exhaustive over the enum. The guard above already
            // excludes NOTHING, so it never does anything.
            SendLongPressAction.NOTHING -> Unit
        }
        // The deadline is set after the action, so the 500 ms window starts once the action
        // returns. It is stored as epoch milliseconds: a press whose action finishes at 10,000
        // stores 10,500.
        sendBlockUntilMsState.value = Clock.System.now().toEpochMilliseconds() + 500
    }
}
