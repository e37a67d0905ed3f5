package chat.noko.core

import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset

/**
 * Settings, strings, text scrubbers and collaborators a chat session needs from the host chat,
 * bundled into one value.
 */
data class ChatSessionContext(
    // identity / setup at turn start
    val modelId: String,
    val apiKey: String,
    val activePreset: PromptPreset,
    val activePersona: PersonaEntry?,
    val activeCharacter: PersonaEntry?,
    val internalThoughts: Boolean,
    val replyLength: String,
    val nokoPolkitTrimEmojis: Boolean,
    val nokoPolkitStructureActions: Boolean,

    // live settings-panel values, for comparing against later changes
    val livePresetId: String,
    val liveInternalThoughts: Boolean,
    val liveReplyLength: String,

    // persona selection state
    val rememberChatPersona: Boolean,
    val selectedPersonaId: String?,
    val allEntries: List<PersonaEntry>,

    // notifications
    val streamNotifications: Boolean,
    val isVisible: Boolean,

    // user-facing strings
    val youFallback: String,
    val turnTooBigHint: String,
    val swipeRetryHint: String,
    val sessionExpiredMsg: String,
    val notificationTitleTemplates: List<String>,
    val aiFallbackName: String,

    // text scrubbers
    val stripEmojis: (String) -> String,
    val structureActions: (String) -> String,
    val stripEmphasisMarkers: (String) -> String,

    // collaborators
    val haptics: ChatHaptics,
    val streamNotifier: StreamCompleteNotifier,
)
