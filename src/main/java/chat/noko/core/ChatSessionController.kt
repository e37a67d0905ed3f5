package chat.noko.core

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.api.StreamEvent
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.SwipeAlternative
import chat.noko.model.api.ChatRequest
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Fallback user name for template substitution.
 */
internal const val FALLBACK_USER_NAME = "User"

/**
 * Build the initial assistant greeting message for a card.
 *
 * Returns null when the card has no usable greeting (all fields null or
 * blank after substitution). When more than one distinct greeting remains,
 * the full set is populated as swipeAlternatives.
 */
fun buildGreetingMessage(character: PersonaEntry, userName: String): ChatMessage? {
    val greetings = buildList {
        character.greetingMessage?.let { add(it) }
        addAll(character.alternateGreetings)
    }.map {
        // Substitution runs before the blank filter and distinct(), so greetings that match after
        // substitution collapse into one.
        replaceTemplateVars(it, character.name, userName)
    }.filter { it.isNotBlank() }.distinct()
    if (greetings.isEmpty()) return null
    // When there are alternatives, the list includes the first greeting as well.
    return ChatMessage(
        role = ChatMessage.Role.ASSISTANT,
        content = greetings.first(),
        isGreeting = true,
        senderName = character.name,
        avatarFileName = character.avatarFileName,
        swipeAlternatives = if (greetings.size > 1) greetings.map { SwipeAlternative(it) } else emptyList(),
    )
}

/**
 * Default stream opener. Resolves a fresh API context, configures ApiClient
 * with its bearer and base URL, then opens the streaming chat completion.
 */
internal suspend fun defaultOpenStream(apiKey: String, request: ChatRequest): Flow<StreamEvent> {
    val ctx = ApiContext.resolveFresh(apiKey)
    // ApiClient is configured with this call's freshly resolved context before the stream opens.
    ApiClient.configure(ctx.bearer, ctx.baseUrl)
    return ApiClient.streamChat(request)
}

/** Replaces {{char}}/<BOT> and {{user}}/<USER>, in any case, with the two names. */
fun replaceTemplateVars(text: String, charName: String, userName: String): String = text
    .replace(Regex("\\{\\{char}}|<BOT>", RegexOption.IGNORE_CASE), Regex.escapeReplacement(charName))
    .replace(
        Regex("\\{\\{user}}|<USER>", RegexOption.IGNORE_CASE),
        Regex.escapeReplacement(userName.ifBlank { FALLBACK_USER_NAME }),
    )

/** The chat engine's UI thread. */
internal fun chatSessionMainDispatcher(): CoroutineDispatcher = Dispatchers.Main

/**
 * Owns the chat-conversation engine — the messages list, streaming
 * job, current-chat identity, and the operations acting on them (new
 * chat, switch character, open a recent chat, save, stream, regenerate).
 */
class ChatSessionController(
    private val store: ChatSessionStore = DefaultChatSessionStore,
    private val settings: ChatSessionSettings = DefaultChatSessionSettings,
    /** Must return the upstream model event flow for a prepared request. */
    internal val openStream: suspend (String, ChatRequest) -> Flow<StreamEvent> = ::defaultOpenStream,
    dispatcher: CoroutineDispatcher = chatSessionMainDispatcher(),
) {
    /**
     * SupervisorJob keeps one failed launch (a save, a stream, a settings write) from cancelling
     * the others or the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    val messages = mutableStateListOf<ChatMessage>()

    internal val _currentChatId = MutableStateFlow(Uuid.random().toString())
    val currentChatId: StateFlow<String> = _currentChatId.asStateFlow()

    private val _isSecretChat = MutableStateFlow(false)
    val isSecretChat: StateFlow<Boolean> = _isSecretChat.asStateFlow()

    private val _chatPresetId = MutableStateFlow<String?>(null)
    val chatPresetId: StateFlow<String?> = _chatPresetId.asStateFlow()

    private val _chatInternalThoughts = MutableStateFlow<Boolean?>(null)
    val chatInternalThoughts: StateFlow<Boolean?> = _chatInternalThoughts.asStateFlow()

    private val _chatReplyLength = MutableStateFlow<String?>(null)
    val chatReplyLength: StateFlow<String?> = _chatReplyLength.asStateFlow()

    /** Per-chat persona override. Null = follow the global selection. */
    private val _chatPersonaId = MutableStateFlow<String?>(null)
    val chatPersonaId: StateFlow<String?> = _chatPersonaId.asStateFlow()

    private val _characterIdOverride = MutableStateFlow<String?>(null)
    val characterIdOverride: StateFlow<String?> = _characterIdOverride.asStateFlow()

    /** True while a completion is in flight. */
    internal val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    /** Latched true once a 402 cap response is received; cleared by [clearCap402Latch]. */
    internal val _cap402Latched = MutableStateFlow(false)
    val cap402Latched: StateFlow<Boolean> = _cap402Latched.asStateFlow()

    /** Hint shown before sending; cleared whenever a new request starts. */
    internal val _preflightHint = MutableStateFlow<String?>(null)
    val preflightHint: StateFlow<String?> = _preflightHint.asStateFlow()
    fun setPreflightHint(hint: String?) {
        _preflightHint.value = hint
    }

    fun clearPreflightHint() {
        _preflightHint.value = null
    }

    internal var streamJob: Job? = null

    /** Whether the chat is on screen now; the chat screen keeps it current. */
    var isVisible: Boolean = true

    fun stop() {
        streamJob?.cancel()
    }

    fun clearCap402Latch() {
        _cap402Latched.value = false
    }

    fun markShortFirstWarnShown() {
        _shortFirstWarnShownInChat.value = true
    }

    fun clearCharacterOverrideIfMatched(selectedCharacterId: String?) {
        if (selectedCharacterId == _characterIdOverride.value) {
            _characterIdOverride.value = null
        }
    }

    /** Whether the short-first-message warning was already shown in this chat. */
    private val _shortFirstWarnShownInChat = MutableStateFlow(false)
    val shortFirstWarnShownInChat: StateFlow<Boolean> = _shortFirstWarnShownInChat.asStateFlow()

    /**
     * Cancels the stream first, because the running job was handed an index into messages, and
     * that list is about to be cleared.
     */
    private fun reset(ctx: ChatSessionContext, secret: Boolean) {
        streamJob?.cancel()
        messages.clear()
        _currentChatId.value = Uuid.random().toString()
        // Each new chat starts from the live preset, thoughts and reply-length values. A null
        // persona means it follows the global selection.
        _chatPresetId.value = ctx.livePresetId
        _chatInternalThoughts.value = ctx.liveInternalThoughts
        _chatReplyLength.value = ctx.liveReplyLength
        _chatPersonaId.value = null
        _shortFirstWarnShownInChat.value = false
        _isSecretChat.value = secret
        // The character override is left as is here. newChat and switchCharacter set it after
        // reset when they have an id.
        settings.setMidChatActive(false)
        settings.setActiveChatSnapshot(null, null, null)
    }

    fun newChat(
        ctx: ChatSessionContext,
        secret: Boolean = false,
        characterId: String? = null,
        greetingCharacter: PersonaEntry?,
        greetingUserName: String,
    ) {
        reset(ctx, secret)
        // With no characterId, any earlier override stays in place.
        if (characterId != null) {
            _characterIdOverride.value = characterId
            scope.launch {
                settings.setSelectedCharacterId(characterId)
            }
        }
        if (greetingCharacter != null) {
            val greeting = buildGreetingMessage(greetingCharacter, greetingUserName)
            if (greeting != null) messages.add(greeting)
        }
    }

    /**
     * Switch character = new chat (user choice). The current session is
     * saved first.
     */
    fun switchCharacter(ctx: ChatSessionContext, characterId: String) {
        // Saved before reset, which clears messages and assigns a new chat id.
        save(ctx)
        reset(ctx, secret = false)
        _characterIdOverride.value = characterId
        scope.launch {
            settings.setSelectedCharacterId(characterId)
        }
    }

    /**
     * Pin a persona to the current chat and save the session.
     */
    fun setPersonaForChat(ctx: ChatSessionContext, personaId: String) {
        _chatPersonaId.value = personaId
        save(ctx)
    }

    /**
     * Only seeds into an empty list, so an existing conversation never gets a second greeting.
     */
    fun seedGreetingIfEmpty(character: PersonaEntry?, userName: String) {
        if (messages.isEmpty() && character != null) {
            val greeting = buildGreetingMessage(character, userName)
            if (greeting != null) messages.add(greeting)
        }
    }

    /** Send a user message and stream the reply. Also refreshes the session snapshot. */
    fun send(ctx: ChatSessionContext, message: ChatMessage) {
        ctx.haptics.tap()
        _preflightHint.value = null
        messages.add(message)
        settings.setMidChatActive(true)
        // Uses the chat's pinned preset when there is one, otherwise the live one.
        settings.setActiveChatSnapshot(
            _chatPresetId.value ?: ctx.livePresetId,
            ctx.internalThoughts,
            ctx.replyLength,
        )
        startStreaming(ctx)
    }

    /** Re-run the last request without adding a new user bubble. */
    fun resend(ctx: ChatSessionContext) {
        ctx.haptics.tap()
        _preflightHint.value = null
        startStreaming(ctx)
    }

    /** Keep writing the trailing assistant message on top of what's already there. */
    fun continueGeneration(ctx: ChatSessionContext, continueNudge: String) {
        ctx.haptics.tap()
        _preflightHint.value = null
        startStreaming(ctx, nudge = continueNudge)
    }

    /** Regenerate the message with [messageId]: add a regeneration to it, then stream into it. */
    fun regenerate(ctx: ChatSessionContext, messageId: String) {
        // If no message has messageId, nothing is regenerated and no stream starts.
        val idx = messages.indexOfFirst { it.id == messageId }
        if (idx >= 0) {
            messages[idx] = messages[idx].addRegeneration()
            startStreaming(ctx, targetIdx = idx)
        }
    }

    private fun startStreaming(ctx: ChatSessionContext, targetIdx: Int? = null, nudge: String? = null) {
        // Values are copied out of ctx here, so the launched stream uses what was current when the
        // request started.
        val modelId = ctx.modelId
        val apiKey = ctx.apiKey
        val preset = ctx.activePreset
        val persona = ctx.activePersona
        val character = ctx.activeCharacter
        val thoughtsPref = ctx.internalThoughts
        val replyPref = ctx.replyLength
        val trimEmojiFilter = ctx.nokoPolkitTrimEmojis
        val trimEmojiSetting = ctx.stripEmojis
        val structureActionsFilter = ctx.nokoPolkitStructureActions
        val structureActionsSetting = ctx.structureActions
        val isVisible = ctx.isVisible
        val streamNotifications = ctx.streamNotifications
        val haptics = ctx.haptics
        val streamNotifier = ctx.streamNotifier
        val turnTooBigHint = ctx.turnTooBigHint
        val swipeRetryHint = ctx.swipeRetryHint
        val sessionExpiredMsg = ctx.sessionExpiredMsg
        val notificationTitleTemplates = ctx.notificationTitleTemplates
        val aiFallbackName = ctx.aiFallbackName

        // A missing local key is fine while signed in.
        val signedInViaServer = AuthManager.state.value is AuthState.SignedIn
        if (modelId.isBlank()) return
        // A local key is required only when the user is not signed in and dbgRequireApiKey is on.
        if (!signedInViaServer && apiKey.isBlank() && NokoConfig.dbgRequireApiKey) return
        _isGenerating.value = true

        val idx: Int
        // On regenerate, the target message is emptied in place and streamed into.
        if (targetIdx != null) {
            idx = targetIdx
            messages[idx] = messages[idx].copy(content = "")
        } else {
            // The placeholder is appended, so its index is the old size. For example, with 4
            // messages it lands at index 4.
            idx = messages.size
            messages.add(
                ChatMessage(
                    role = ChatMessage.Role.ASSISTANT,
                    content = "",
                    senderName = character?.name,
                    avatarFileName = character?.avatarFileName,
                ),
            )
        }

        streamJob =
            scope.launch {
                streamReply(
                    targetIdx,
                    this@ChatSessionController,
                    nudge,
                    modelId,
                    preset,
                    persona,
                    character,
                    apiKey,
                    trimEmojiFilter,
                    trimEmojiSetting,
                    structureActionsFilter,
                    structureActionsSetting,
                    idx,
                    haptics,
                    turnTooBigHint,
                    sessionExpiredMsg,
                    swipeRetryHint,
                    ctx,
                    isVisible,
                    streamNotifications,
                    aiFallbackName,
                    notificationTitleTemplates,
                    streamNotifier,
                    replyPref,
                    thoughtsPref,
                )
            }
    }

    /** Load a recent chat into the session. */
    suspend fun openRecent(meta: ChatSessionMeta) {
        // Stops any stream before the list and chat identity are replaced.
        streamJob?.cancel()
        _currentChatId.value = meta.id
        _chatPresetId.value = meta.presetId
        _chatInternalThoughts.value = meta.internalThoughts
        _chatReplyLength.value = meta.replyLength
        _chatPersonaId.value = meta.personaId
        _isSecretChat.value = false
        val cached = store.cachedChat(meta.id)
        if (cached != null) {
            messages.clear()
            messages.addAll(cached)
        } else {
            // Cleared before the suspended load, so the previous chat's messages don't stay on
            // screen meanwhile.
            messages.clear()
            val saved = store.loadChat(meta.id)
            // Stale-load guard: if the user opened something else while this
            // load was suspended, don't stomp the newer chat with this one.
            if (_currentChatId.value == meta.id) {
                if (saved != null) messages.addAll(saved)
            }
        }
        settings.setMidChatActive(true)
        settings.setActiveChatSnapshot(
            meta.presetId,
            meta.internalThoughts,
            meta.replyLength,
        )
        settings.setSelectedCharacterId(meta.characterId)
    }

    fun save(ctx: ChatSessionContext, markUnread: Boolean = false) {
        // Nothing is saved for secret chats or with no active character. A chat holding only a
        // greeting or blank messages is also not saved.
        if (_isSecretChat.value) return
        val character = ctx.activeCharacter ?: return
        val lastMsg =
            messages.lastOrNull { !it.isGreeting && it.content.isNotBlank() }
                ?: return

        // When rememberChatPersona is on, the first save pins the globally selected persona to
        // this chat.
        if (ctx.rememberChatPersona && _chatPersonaId.value == null) {
            _chatPersonaId.value = ctx.selectedPersonaId
        }

        // A pinned persona wins only with rememberChatPersona on. Otherwise, or when none is
        // pinned, the global selection is used.
        val personaId =
            (if (ctx.rememberChatPersona) _chatPersonaId.value else null)
                ?: ctx.selectedPersonaId
        val personaEntry =
            personaId?.let { pid -> ctx.allEntries.find { it.id == pid } }
        // An explicit sender name on the message wins. Otherwise it falls back by role.
        val senderName =
            lastMsg.senderName
                ?: when (lastMsg.role) {
                    ChatMessage.Role.USER -> personaEntry?.name ?: ctx.youFallback
                    ChatMessage.Role.ASSISTANT -> character.name
                }
        // Newlines become spaces and the text is cut to 100 characters. For example, "Hi\nthere"
        // from "Bot" gives "Bot: Hi there".
        val cleanPreview =
            ctx.stripEmphasisMarkers(lastMsg.content)
                .replace('\n', ' ')
                .trim()
        val preview = "$senderName: ${cleanPreview.take(100)}"

        // Unset per-chat values are filled from the live settings, so later changes to the globals
        // don't alter this chat.
        if (_chatPresetId.value == null) {
            _chatPresetId.value = ctx.livePresetId
        }
        if (_chatInternalThoughts.value == null) {
            _chatInternalThoughts.value = ctx.liveInternalThoughts
        }
        if (_chatReplyLength.value == null) {
            _chatReplyLength.value = ctx.liveReplyLength
        }

        val meta =
            ChatSessionMeta(
                id = _currentChatId.value,
                characterId = character.id,
                characterName = character.name,
                characterAvatarFileName = character.avatarFileName,
                preview = preview,
                timestamp = Clock.System.now().toEpochMilliseconds(),
                messageCount = messages.count { !it.isGreeting },
                personaName = personaEntry?.name,
                personaAvatarFileName = personaEntry?.avatarFileName,
                presetId = _chatPresetId.value ?: ctx.livePresetId,
                internalThoughts =
                    ctx.internalThoughts,
                replyLength =
                    ctx.replyLength,
                unread = markUnread,
                personaId = personaEntry?.id,
            )

        // The write runs on the controller scope, so dispose cancels a save that hasn't finished.
        // The messages are copied now, before a switch that follows can clear them.
        val snapshot = messages.toList()
        scope.launch {
            store.saveChat(meta.id, snapshot, meta)
        }
    }

    /**
     * After this the scope is cancelled, so later launches (saves, streams, settings writes) never
     * run.
     */
    fun dispose() {
        scope.cancel()
    }
}
