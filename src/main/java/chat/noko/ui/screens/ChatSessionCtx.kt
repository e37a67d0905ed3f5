package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionContext
import chat.noko.core.ChatSessionController
import chat.noko.core.FALLBACK_USER_NAME
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.stripEmojis
import chat.noko.core.stripEmphasisMarkers
import chat.noko.core.structureActions
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset

/** The chat session context, with the State holders read now so each call sees the current settings. */
internal fun sessionCtx(
    activePreset: PromptPreset,
    activePersona: PersonaEntry?,
    activeCharacter: PersonaEntry?,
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
): ChatSessionContext = ChatSessionContext(
    modelId = modelIdState.value,
    apiKey = apiKeyState.value,
    activePreset = activePreset,
    activePersona = activePersona,
    activeCharacter = activeCharacter,
    internalThoughts = internalThoughts,
    replyLength = replyLength,
    nokoPolkitTrimEmojis = nokoPolkitTrimEmojis,
    nokoPolkitStructureActions = nokoPolkitStructureActions,
    livePresetId = livePresetIdState.value,
    liveInternalThoughts = liveInternalThoughtsState.value,
    liveReplyLength = liveReplyLengthState.value,
    rememberChatPersona = rememberChatPersonaState.value,
    selectedPersonaId = selectedPersonaIdState.value.ifEmpty { null },
    allEntries = allEntriesState.value,
    streamNotifications = streamNotificationsState.value,
    isVisible = isVisible,
    youFallback = commonYouFallback,
    turnTooBigHint = turnTooBigHint,
    swipeRetryHint = swipeRetryHint,
    sessionExpiredMsg = sessionExpiredMsg,
    notificationTitleTemplates = notificationTitleTemplates,
    aiFallbackName = aiFallbackName,
    stripEmojis = ::stripEmojis,
    structureActions = ::structureActions,
    stripEmphasisMarkers = ::stripEmphasisMarkers,
    haptics = chatHaptics,
    streamNotifier = streamCompleteNotifier,
)

/** Starts a new (or secret) chat with the current character, greeting included. */
internal fun startNewChat(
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
    secret: Boolean,
) = controller.newChat(
    ctx = sessionCtx(
        activePreset,
        activePersona,
        activeCharacter,
        internalThoughts,
        replyLength,
        nokoPolkitTrimEmojis,
        nokoPolkitStructureActions,
        isVisible,
        commonYouFallback,
        turnTooBigHint,
        swipeRetryHint,
        sessionExpiredMsg,
        notificationTitleTemplates,
        aiFallbackName,
        chatHaptics,
        streamCompleteNotifier,
        modelIdState,
        apiKeyState,
        livePresetIdState,
        liveInternalThoughtsState,
        liveReplyLengthState,
        rememberChatPersonaState,
        selectedPersonaIdState,
        allEntriesState,
        streamNotificationsState,
    ),
    secret = secret,
    greetingCharacter = activeCharacter,
    greetingUserName = activePersona?.name ?: FALLBACK_USER_NAME,
)

internal fun isReduceMotion(reduceMotionState: State<Boolean>): Boolean = reduceMotionState.value

internal fun setEditingMessageIdx(state: MutableState<Int?>, idx: Int?) {
    state.value = idx
}

internal fun setEditingText(state: MutableState<String>, text: String) {
    state.value = text
}
