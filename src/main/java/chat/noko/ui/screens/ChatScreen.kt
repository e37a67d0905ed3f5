/*
 * Builds the chat screen: a reversed message list over an optional character wallpaper, status
 * banners, an optional edit row, format chips, the input row and a bottom sheet of per-chat
 * settings. Settings flows from SettingsManager and per-chat flows from ChatSessionController are
 * collected first. They are then combined into the active character, persona, preset and modifier
 * values, clamped by the character's rules. Each controller action receives a context that the ctx
 * lambda rebuilds at click time from the latest recomposition. Messages live in
 * controller.messages: the list, the edit row and the action buttons read it directly, and edits
 * are saved through controller.save.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.ChatSessionController
import chat.noko.core.FALLBACK_USER_NAME
import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager
import chat.noko.core.StreamCompleteNotifier
import chat.noko.model.ChatMessage
import chat.noko.model.DEFAULT_CONTINUE_NUDGE
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.MODIFIER_ID_AUTO_FORMAT
import chat.noko.model.MODIFIER_ID_INTERNAL_THOUGHTS
import chat.noko.model.MODIFIER_ID_REPLY_LENGTH
import chat.noko.model.PRESET_ID_DEFAULT
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.builtInPresets
import chat.noko.model.clampChoiceModifier
import chat.noko.model.clampToggleModifier
import chat.noko.model.defaultPromptPreset
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_section_modifiers
import chat.noko.shared.resources.chat_behavior
import chat.noko.shared.resources.chat_billing
import chat.noko.shared.resources.chat_characters
import chat.noko.shared.resources.chat_chip_action
import chat.noko.shared.resources.chat_chip_speech
import chat.noko.shared.resources.chat_continue
import chat.noko.shared.resources.chat_dont_warn_again
import chat.noko.shared.resources.chat_edit_message
import chat.noko.shared.resources.chat_input_hint
import chat.noko.shared.resources.chat_jump_latest
import chat.noko.shared.resources.chat_limit_reached
import chat.noko.shared.resources.chat_long_press_nothing
import chat.noko.shared.resources.chat_long_press_send
import chat.noko.shared.resources.chat_long_press_zen
import chat.noko.shared.resources.chat_manage_characters
import chat.noko.shared.resources.chat_manage_personas
import chat.noko.shared.resources.chat_new
import chat.noko.shared.resources.chat_new_secret
import chat.noko.shared.resources.chat_notification_title_1
import chat.noko.shared.resources.chat_notification_title_2
import chat.noko.shared.resources.chat_notification_title_3
import chat.noko.shared.resources.chat_persona
import chat.noko.shared.resources.chat_pick_character
import chat.noko.shared.resources.chat_remember_persona
import chat.noko.shared.resources.chat_remember_persona_desc
import chat.noko.shared.resources.chat_retry
import chat.noko.shared.resources.chat_secret
import chat.noko.shared.resources.chat_send
import chat.noko.shared.resources.chat_session_expired
import chat.noko.shared.resources.chat_settings
import chat.noko.shared.resources.chat_short_first_hint
import chat.noko.shared.resources.chat_show_avatars
import chat.noko.shared.resources.chat_show_avatars_desc
import chat.noko.shared.resources.chat_show_format_chips
import chat.noko.shared.resources.chat_show_format_chips_desc
import chat.noko.shared.resources.chat_show_names
import chat.noko.shared.resources.chat_show_names_desc
import chat.noko.shared.resources.chat_show_wallpapers
import chat.noko.shared.resources.chat_show_wallpapers_desc
import chat.noko.shared.resources.chat_stop
import chat.noko.shared.resources.chat_swipe_retry_hint
import chat.noko.shared.resources.chat_tour
import chat.noko.shared.resources.chat_tour_got_it
import chat.noko.shared.resources.chat_tour_skip
import chat.noko.shared.resources.chat_turn_too_big_hint
import chat.noko.shared.resources.chat_warn_short
import chat.noko.shared.resources.chat_warn_short_desc
import chat.noko.shared.resources.common_assistant
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_dismiss
import chat.noko.shared.resources.common_save
import chat.noko.shared.resources.common_you
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.ui.components.AiModifiersCard
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.components.NokoAdaptiveTopBar
import chat.noko.ui.components.NokoDropdown
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.rememberImageFromPath
import chat.noko.ui.platform.rememberNokoHaptics
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** A first message shorter than this gets the short-first-message warning. */
private const val SHORT_FIRST_MESSAGE_CHARS = 20

/** The chat: messages, input, and the chat's own settings sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    controller: ChatSessionController,
    streamCompleteNotifier: StreamCompleteNotifier,
    onOpenSettings: (SettingsDeepLink) -> Unit,
) {
    // Scope for settings writes, scrolling and persona picks. It belongs to this composition and
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // These are kept as State objects rather than delegated values because they are handed on as
    // State to sessionCtx, ChatScreenLazyItem and sendLongPressInputHandler. Each initial argument
    // is the value used until the flow first emits.
    val modelIdState = SettingsManager.modelId.collectAsState(MODEL_ID_YUME)
    val apiKeyState = SettingsManager.apiKey.collectAsState("")
    val livePresetIdState = SettingsManager.presetId.collectAsState(PRESET_ID_DEFAULT)
    val liveInternalThoughtsState = SettingsManager.internalThoughts.collectAsState(false)
    val liveReplyLengthState = SettingsManager.replyLength.collectAsState(REPLY_LENGTH_AUTO)
    val rememberChatPersonaState = SettingsManager.rememberChatPersona.collectAsState(false)
    val selectedPersonaIdState = SettingsManager.selectedPersonaId.collectAsState("")
    val allEntriesState = SettingsManager.allEntries.collectAsState(emptyList())
    val streamNotificationsState = SettingsManager.nokoPolkitStreamNotifications.collectAsState(false)
    val showAvatarsState = SettingsManager.showAvatars.collectAsState(true)
    val showNamesState = SettingsManager.showNames.collectAsState(true)
    val reduceMotionState = SettingsManager.reduceMotion.collectAsState(false)
    val sendLongPressActionState = SettingsManager.sendLongPressAction.collectAsState(SendLongPressAction.NOTHING)
    // From here the settings are read through delegates as plain values, used only inside this
    // function.
    val selectedCharacterId by SettingsManager.selectedCharacterId.collectAsState(null)
    val liveTrimEmojis by SettingsManager.nokoPolkitTrimEmojis.collectAsState(false)
    val liveStructureActions by SettingsManager.nokoPolkitStructureActions.collectAsState(false)
    val showChatWallpapers by SettingsManager.showChatWallpapers.collectAsState(false)
    val showFormatChips by SettingsManager.showFormatChips.collectAsState(false)
    val warnShortFirstMessage by SettingsManager.warnShortFirstMessage.collectAsState(true)
    val tourChatPending by SettingsManager.tourChatPending.collectAsState(false)

    // Per-chat controller state starts here. isGenerating stays a State for the same reason as the
    // settings above: it is passed on to ChatScreenLazyItem.
    val isGeneratingState = controller.isGenerating.collectAsState()
    // quotaExceeded disables send, continue and retry and shows the limit banner. The banner's
    // dismiss button clears it through clearCap402Latch.
    val quotaExceeded by controller.cap402Latched.collectAsState()
    val preflightHint by controller.preflightHint.collectAsState()
    // In this screen a secret chat only adds a prefix to the top-bar subtitle.
    val isSecretChat by controller.isSecretChat.collectAsState()
    // The preset id pinned by this chat, or null to follow the live preset setting.
    val chatPresetId by controller.chatPresetId.collectAsState()
    // While midChatActive is true, the mid-chat snapshot values below take the place of the live
    // thoughts and reply-length settings.
    val midChatActive by SettingsManager.midChatActive.collectAsState()
    val midChatInternalThoughts by SettingsManager.activeChatInternalThoughts.collectAsState()
    val midChatReplyLength by SettingsManager.activeChatReplyLength.collectAsState()
    val chatPersonaId by controller.chatPersonaId.collectAsState()
    // Null means no per-chat override, so the globally selected character applies.
    val characterIdOverride by controller.characterIdOverride.collectAsState()
    // Once this per-chat flag is set, the short-first-message warning is not shown again in this
    // chat.
    val shortFirstWarnShown by controller.shortFirstWarnShownInChat.collectAsState()

    // Index into controller.messages, not into the reversed list, of the message being edited.
    // Null means no edit row is shown.
    val editingMessageIdx = remember { mutableStateOf<Int?>(null) }
    val editingText = remember { mutableStateOf("") }
    // Epoch-millisecond time before which send ignores taps. It starts at 0, so nothing is blocked
    // at first, and only sendLongPressInputHandler receives it, so any later value is set there.
    val sendBlockUntilMs = remember { mutableLongStateOf(0L) }
    // The draft and zen mode survive saved-state restore through rememberSaveable. The sheet page
    // and the character menu reset to closed.
    var input by rememberSaveable { mutableStateOf("") }
    // Zen mode hides the whole top bar. Only the toggle lambda given to the long-press handler
    // flips it.
    var zen by rememberSaveable { mutableStateOf(false) }
    // Null means the settings sheet is closed; any page value opens the sheet on that page.
    var sheetPage by remember { mutableStateOf<ChatSettingsPage?>(null) }
    var characterMenu by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val haptics = rememberNokoHaptics()
    // Remembered per haptics instance, so every context built below gets the same adapter object
    // across recompositions.
    val chatHaptics = remember(haptics) { ChatHapticsAdapter(haptics) }

    // What this chat runs with: the preset it pinned, else the live one. Thoughts and reply length
    // follow the modifiers card: mid-chat the chat's snapshot, otherwise the live values. All are
    // clamped by the character's modifier rules.
    val entries = allEntriesState.value
    // The controller's per-chat override wins over the global selection. If no CHARACTER entry has
    // that id, activeCharacter is null, and the screen then shows the assistant fallback name and
    // the pick-character prompt.
    val activeCharacter = entries.find {
        it.type == PersonaType.CHARACTER && it.id == (characterIdOverride ?: selectedCharacterId)
    }
    // With rememberChatPersona on, the chat's own persona id is used when set. When the setting is
    // off or the chat has none, the global selection applies; for example, setting on with
    // chatPersonaId null still uses selectedPersonaId.
    val personaId = (if (rememberChatPersonaState.value) chatPersonaId else null) ?: selectedPersonaIdState.value
    val activePersona = entries.find { it.type == PersonaType.PERSONA && it.id == personaId }
    // A preset id that matches no built-in preset falls back to defaultPromptPreset, so
    // activePreset is never null.
    val activePreset = builtInPresets().find { it.id == (chatPresetId ?: livePresetIdState.value) }
        ?: defaultPromptPreset()
    // With no active character, both rule lists are empty.
    val required = activeCharacter?.requiredModifiers.orEmpty()
    val blocked = activeCharacter?.blockedModifiers.orEmpty()
    // While mid-chat, a null snapshot also falls back to the live value. For example,
    // midChatActive true with a null snapshot uses the live internal-thoughts setting.
    val internalThoughts = clampToggleModifier(
        MODIFIER_ID_INTERNAL_THOUGHTS,
        if (midChatActive) midChatInternalThoughts ?: liveInternalThoughtsState.value
        else liveInternalThoughtsState.value,
        required,
        blocked,
    )
    // REPLY_LENGTH_AUTO goes to clampChoiceModifier as the choice's default, together with the
    // same required and blocked lists.
    val replyLength = clampChoiceModifier(
        MODIFIER_ID_REPLY_LENGTH,
        if (midChatActive) midChatReplyLength ?: liveReplyLengthState.value else liveReplyLengthState.value,
        REPLY_LENGTH_AUTO,
        required,
        blocked,
    )
    // The formatting toggles have no mid-chat snapshot: each is clamped straight from its live
    // setting.
    val trimEmojis = clampToggleModifier(MODIFIER_ID_AUTO_FORMAT, liveTrimEmojis, required, blocked)
    val structureActions = clampToggleModifier(MODIFIER_ID_AUTO_FORMAT, liveStructureActions, required, blocked)
    // Visible needs both the pane to be shown and the window to be focused, so a shown pane in an
    // unfocused window counts as not visible.
    val isVisible = LocalPaneVisible.current && LocalWindowInfo.current.isWindowFocused
    // A reply that finishes while the chat is off screen marks the chat unread.
    DisposableEffect(isVisible) {
        // Re-runs whenever isVisible changes. The previous onDispose runs first, so when the
        // screen leaves composition the controller is always left marked not visible.
        controller.isVisible = isVisible
        onDispose { controller.isVisible = false }
    }

    // Strings are resolved here in composition because stringResource is composable and cannot be
    // called from the click and context lambdas that use these values.
    val youFallback = stringResource(Res.string.common_you)
    val turnTooBig = stringResource(Res.string.chat_turn_too_big_hint)
    val swipeRetry = stringResource(Res.string.chat_swipe_retry_hint)
    val sessionExpired = stringResource(Res.string.chat_session_expired)
    val titleTemplates = listOf(
        stringResource(Res.string.chat_notification_title_1),
        stringResource(Res.string.chat_notification_title_2),
        stringResource(Res.string.chat_notification_title_3),
    )
    val aiFallback = stringResource(Res.string.common_assistant)
    val shortFirstHint = stringResource(Res.string.chat_short_first_hint)
    // A lambda rather than a value, so each call builds a fresh context from the values captured
    // by the latest recomposition. A click therefore passes the character, persona, preset and
    // modifiers current at that moment.
    val ctx = {
        sessionCtx(
            activePreset,
            activePersona,
            activeCharacter,
            internalThoughts,
            replyLength,
            trimEmojis,
            structureActions,
            isVisible,
            youFallback,
            turnTooBig,
            swipeRetry,
            sessionExpired,
            titleTemplates,
            aiFallback,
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
        )
    }
    // The greeting uses the active character and the persona's name, or FALLBACK_USER_NAME when no
    // persona is active.
    val newChat = { secret: Boolean ->
        controller.newChat(
            ctx(),
            secret = secret,
            greetingCharacter = activeCharacter,
            greetingUserName = activePersona?.name ?: FALLBACK_USER_NAME,
        )
    }

    // Keyed on the character id, so it runs on first composition and on each character change, but
    // not on persona changes. The persona name used is whatever is active at that moment.
    LaunchedEffect(activeCharacter?.id) {
        controller.seedGreetingIfEmpty(activeCharacter, activePersona?.name ?: FALLBACK_USER_NAME)
    }
    // Runs whenever the global character selection changes and passes the new value to the
    // controller to compare with its override.
    LaunchedEffect(selectedCharacterId) { controller.clearCharacterOverrideIfMatched(selectedCharacterId) }

    // The label lets the early exits return from this lambda alone.
    val send = send@{
        val text = input.trim()
        val now = Clock.System.now().toEpochMilliseconds()
        // Blank input, a set quota latch or a send block still in the future each drop the tap
        // silently. For example, with sendBlockUntilMs 1000 ms ahead, taps are ignored for that
        // second.
        if (text.isEmpty() || quotaExceeded || now < sendBlockUntilMs.value) return@send
        // The warning fires only when it is enabled, not yet shown in this chat, the chat has no
        // user message, and the trimmed text is under 20 characters. For example, a first message
        // "hi" (2 chars) shows the hint and is not sent; the draft stays, so the next tap sends it
        // because the flag is now marked.
        if (warnShortFirstMessage &&
            !shortFirstWarnShown &&
            controller.messages.none { it.role == ChatMessage.Role.USER } &&
            text.length < SHORT_FIRST_MESSAGE_CHARS
        ) {
            controller.setPreflightHint(shortFirstHint)
            controller.markShortFirstWarnShown()
            return@send
        }
        // The sender name is the active persona's name, or null when no persona is active.
        controller.send(
            ctx(),
            ChatMessage(role = ChatMessage.Role.USER, content = text, senderName = activePersona?.name),
        )
        // The draft is cleared only after the message goes to the controller, so every early
        // return keeps it.
        input = ""
        // With reverseLayout, index 0 holds the newest message. The jump button below uses the
        // same scroll call.
        scope.launch { scrollToTop(listState, reduceMotionState) }
    }

    // In zen mode the top bar is left out entirely, and with it the character menu, the new-chat
    // buttons and the settings button.
    Scaffold(topBar = {
        if (!zen) NokoAdaptiveTopBar(
            title = {
                Column {
                    Text(activeCharacter?.name ?: aiFallback, maxLines = 1)
                    // The subtitle is the model id, preceded by the localized secret label and a
                    // middle dot in a secret chat.
                    val secretPrefix = if (isSecretChat) stringResource(Res.string.chat_secret) + " · " else ""
                    Text(
                        secretPrefix + modelIdState.value,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            navigationIcon = {
                Box {
                    TextButton(onClick = { characterMenu = true }) { Text(stringResource(Res.string.chat_characters)) }
                    NokoDropdown(expanded = characterMenu, onDismissRequest = { characterMenu = false }) {
                        // Every CHARACTER entry is listed. Picking one closes the menu and
                        // switches the chat, passing a freshly built context.
                        entries.filter { it.type == PersonaType.CHARACTER }.forEach { c ->
                            DropdownMenuItem(
                                text = { Text(c.name) },
                                onClick = { characterMenu = false; controller.switchCharacter(ctx(), c.id) },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(stringResource(Res.string.chat_manage_characters)) },
                            onClick = { characterMenu = false; onOpenSettings(SettingsDeepLink.CHARACTERS) },
                        )
                    }
                }
            },
            actions = {
                IconButton(onClick = { newChat(false) }) {
                    // The same newChat lambda starts a normal chat here and a secret chat from the
                    // lock button below.
                    Icon(Icons.Rounded.Add, stringResource(Res.string.chat_new))
                }
                IconButton(onClick = { newChat(true) }) {
                    Icon(Icons.Rounded.Lock, stringResource(Res.string.chat_new_secret))
                }
                IconButton(onClick = { sheetPage = ChatSettingsPage.MAIN }) {
                    // Opens the sheet on its main page.
                    Icon(Icons.Rounded.Tune, stringResource(Res.string.chat_settings))
                }
            },
        )
    }) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // A path is looked up only when wallpapers are enabled and the active character has a
            // wallpaper file. Otherwise null is passed, and no image is drawn.
            val wallpaper = rememberImageFromPath(
                activeCharacter?.wallpaperFileName
                    ?.takeIf { showChatWallpapers }
                    ?.let { AvatarStorage.getPath(it).toString() },
            )
            // Drawn first, so it sits under the message column, cropped to fill the area at 35%
            // opacity.
            if (wallpaper != null) Image(
                wallpaper,
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.35f,
            )
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // asReversed gives a reversed view of the list, so list index i is
                    // controller.messages[size - 1 - i]. For example, with 5 messages, list index
                    // 0 is messages[4].
                    val items = controller.messages.asReversed()
                    // Builds the renderer for each list index. Besides the reversed items, it
                    // receives the full unreversed message list and the edit-state holders
                    // editingMessageIdx and editingText.
                    val item = ChatScreenLazyItem(
                        items,
                        controller.messages.lastOrNull(),
                        reduceMotionState,
                        isGeneratingState,
                        activeCharacter,
                        activePersona,
                        quotaExceeded,
                        controller,
                        modelIdState,
                        apiKeyState,
                        activePreset,
                        internalThoughts,
                        replyLength,
                        trimEmojis,
                        structureActions,
                        livePresetIdState,
                        liveInternalThoughtsState,
                        liveReplyLengthState,
                        rememberChatPersonaState,
                        selectedPersonaIdState,
                        allEntriesState,
                        streamNotificationsState,
                        isVisible,
                        youFallback,
                        turnTooBig,
                        swipeRetry,
                        sessionExpired,
                        titleTemplates,
                        aiFallback,
                        chatHaptics,
                        streamCompleteNotifier,
                        controller.messages,
                        showAvatarsState,
                        showNamesState,
                        editingMessageIdx,
                        editingText,
                    )
                    // reverseLayout puts index 0 at the bottom, so the list opens on the newest
                    // message.
                    LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                        // Items are keyed by message id through ChatScreenItemKey. The content
                        // type comes through ChatItemContentTypeDefault, which gives null for
                        // every item.
                        items(
                            count = items.size,
                            key = ChatScreenItemKey({ it.id }, items),
                            contentType = ChatScreenItemContentType(ChatItemContentTypeDefault, items),
                        ) { index ->
                            item(this, index)
                        }
                    }
                    // The pick-character prompt appears only in an empty chat with no active
                    // character.
                    if (activeCharacter == null && controller.messages.isEmpty()) {
                        Button(
                            onClick = { onOpenSettings(SettingsDeepLink.CHARACTERS) },
                            Modifier.align(Alignment.Center),
                        ) {
                            Text(stringResource(Res.string.chat_pick_character))
                        }
                    }
                    // A first visible index above 0 means the newest message has scrolled out of
                    // view, so the jump button shows.
                    if (listState.firstVisibleItemIndex > 0) {
                        SmallFloatingActionButton(
                            onClick = { scope.launch { scrollToTop(listState, reduceMotionState) } },
                            modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        ) { Icon(Icons.Rounded.ArrowDownward, stringResource(Res.string.chat_jump_latest)) }
                    }
                }
                // Billing opens the billing deep link in settings, and dismiss clears the
                // controller's latch, which also re-enables the send, continue and retry buttons.
                if (quotaExceeded) Banner(stringResource(Res.string.chat_limit_reached)) {
                    TextButton(onClick = { onOpenSettings(SettingsDeepLink.BILLING_AND_USAGE) }) {
                        Text(stringResource(Res.string.chat_billing))
                    }
                    TextButton(onClick = { controller.clearCap402Latch() }) {
                        Text(stringResource(Res.string.common_dismiss))
                    }
                }
                // The hint is recognized by comparing its text with the localized short-first
                // hint. Only that hint gets the don't-warn-again action; every other hint gets
                // dismiss only.
                preflightHint?.let { hint ->
                    Banner(hint) {
                        // Clears the hint at once and writes the setting in the screen scope.
                        if (hint == shortFirstHint) TextButton(
                            onClick = {
                                controller.clearPreflightHint()
                                scope.launch { disableWarnShortFirstMessage() }
                            },
                        ) {
                            Text(stringResource(Res.string.chat_dont_warn_again))
                        }
                        TextButton(onClick = { controller.clearPreflightHint() }) {
                            Text(stringResource(Res.string.common_dismiss))
                        }
                    }
                }
                // Got it and Skip both clear the pending tours and differ only in the flag passed
                // to clearPendingTours.
                if (tourChatPending) Banner(stringResource(Res.string.chat_tour)) {
                    TextButton(onClick = { scope.launch { clearPendingTours(true) } }) {
                        Text(stringResource(Res.string.chat_tour_got_it))
                    }
                    TextButton(onClick = { scope.launch { clearPendingTours(false) } }) {
                        Text(stringResource(Res.string.chat_tour_skip))
                    }
                }
                // The edit row is shown whenever an index is set.
                editingMessageIdx.value?.let { idx ->
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            editingText.value,
                            { editingText.value = it },
                            Modifier.weight(1f),
                            label = { Text(stringResource(Res.string.chat_edit_message)) },
                        )
                        // The index is checked against the current messages because the list may
                        // have changed since editing began. An out-of-range index just closes the
                        // row and saves nothing.
                        TextButton(onClick = {
                            if (idx in controller.messages.indices) {
                                // The copy with the new content passes through
                                // syncActiveAlternative before it replaces the element.
                                // controller.save then writes it with a fresh context.
                                controller.messages[idx] = controller.messages[idx].copy(
                                    content = editingText.value,
                                ).syncActiveAlternative()
                                controller.save(ctx())
                            }
                            editingMessageIdx.value = null
                        }) { Text(stringResource(Res.string.common_save)) }
                        TextButton(onClick = { editingMessageIdx.value = null }) {
                            Text(stringResource(Res.string.common_cancel))
                        }
                    }
                }
                if (showFormatChips) Row(
                    Modifier.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both chips append their marker pair at the end of the draft, not at the
                    // cursor. For example, "Hi" becomes "Hi**" here, or "Hi\"\"" with the speech
                    // chip.
                    AssistChip(
                        onClick = { input += "**" },
                        label = { Text(stringResource(Res.string.chat_chip_action)) },
                    )
                    AssistChip(
                        onClick = { input += "\"\"" },
                        label = { Text(stringResource(Res.string.chat_chip_speech)) },
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The field grows to at most five lines.
                    OutlinedTextField(
                        input,
                        { input = it },
                        Modifier.weight(1f),
                        placeholder = { Text(stringResource(Res.string.chat_input_hint)) },
                        maxLines = 5,
                    )
                    // The buttons depend on the last message. Stop shows while generating;
                    // otherwise, continue shows after a non-greeting assistant reply and retry
                    // after a user message.
                    val last = controller.messages.lastOrNull()
                    if (isGeneratingState.value) {
                        FilledTonalButton(onClick = { controller.stop() }) {
                            Text(stringResource(Res.string.chat_stop))
                        }
                    } else {
                        // A chat that holds only the greeting offers no continue.
                        if (last?.role == ChatMessage.Role.ASSISTANT && !last.isGreeting) {
                            OutlinedButton(
                                onClick = { controller.continueGeneration(ctx(), DEFAULT_CONTINUE_NUDGE) },
                                enabled = !quotaExceeded,
                            ) {
                                Text(stringResource(Res.string.chat_continue))
                            }
                        }
                        if (last?.role == ChatMessage.Role.USER) {
                            // Resends with a fresh context. Like continue, it is disabled while
                            // the quota latch is set.
                            OutlinedButton(onClick = { controller.resend(ctx()) }, enabled = !quotaExceeded) {
                                Text(stringResource(Res.string.chat_retry))
                            }
                        }
                        // A click sends; the pointerInput block handles long presses. A change to
                        // any of the listed keys restarts that handler. The handler receives the
                        // zen toggle, the saved long-press action, every value needed to build a
                        // session context, and sendBlockUntilMs.
                        Button(
                            onClick = send,
                            enabled = !quotaExceeded,
                            modifier = Modifier.pointerInput(
                                quotaExceeded,
                                activeCharacter,
                                activePersona,
                                activePreset,
                                internalThoughts,
                                replyLength,
                                trimEmojis,
                                structureActions,
                                isVisible,
                                block = sendLongPressInputHandler(
                                    quotaExceeded,
                                    haptics,
                                    { zen = !zen },
                                    sendLongPressActionState,
                                    controller,
                                    activeCharacter,
                                    activePersona,
                                    activePreset,
                                    internalThoughts,
                                    replyLength,
                                    trimEmojis,
                                    structureActions,
                                    isVisible,
                                    youFallback,
                                    turnTooBig,
                                    swipeRetry,
                                    sessionExpired,
                                    titleTemplates,
                                    aiFallback,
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
                                    sendBlockUntilMs,
                                ),
                            ),
                        ) { Text(stringResource(Res.string.chat_send)) }
                    }
                }
            }
        }
    }

    // The sheet is composed only while sheetPage is non-null, and dismissing it resets sheetPage
    // to null.
    sheetPage?.let { page ->
        ModalBottomSheet(onDismissRequest = { sheetPage = null }) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Page changes flow back through onPage into sheetPage, so sheet navigation is
                // this screen's state. Picking a persona saves it as the global selection and,
                // with rememberChatPersona on, also pins it to this chat. Managing personas closes
                // the sheet before opening settings.
                ChatSettingsSheet(
                    page,
                    { sheetPage = it },
                    activePersona,
                    entries,
                    rememberChatPersonaState.value,
                    sendLongPressActionState.value,
                    onPickPersona = { entry ->
                        scope.launch { selectPersona(entry) }
                        if (rememberChatPersonaState.value) controller.setPersonaForChat(ctx(), entry.id)
                    },
                    onManagePersonas = { sheetPage = null; onOpenSettings(SettingsDeepLink.PERSONAS) },
                )
            }
        }
    }
}

/**
 * A full-width strip in which the text takes the remaining width and the caller's actions sit to
 * its right.
 */
@Composable
private fun Banner(text: String, actions: @Composable () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            actions()
        }
    }
}

/** The chat settings sheet, one page at a time. */
@Composable
private fun ChatSettingsSheet(
    page: ChatSettingsPage,
    onPage: (ChatSettingsPage) -> Unit,
    activePersona: PersonaEntry?,
    entries: List<PersonaEntry>,
    rememberChatPersona: Boolean,
    longPressAction: SendLongPressAction,
    onPickPersona: (PersonaEntry) -> Unit,
    onManagePersonas: () -> Unit,
) {
    // Scope for the settings writes on each page. It is cancelled when the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    when (page) {
        ChatSettingsPage.MAIN -> {
            NokoSectionCard {
                Text(stringResource(Res.string.chat_persona), style = MaterialTheme.typography.titleMedium)
                // A radio is selected when its persona's id matches the active persona's id, so
                // none is selected when no persona is active.
                entries.filter { it.type == PersonaType.PERSONA }.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(p.id == activePersona?.id, onClick = { onPickPersona(p) })
                        Text(p.name)
                    }
                }
                TextButton(onClick = onManagePersonas) { Text(stringResource(Res.string.chat_manage_personas)) }
            }
            NokoSectionCard {
                SettingMenuItemRow(
                    title = stringResource(Res.string.ai_settings_section_modifiers),
                    onClick = { onPage(ChatSettingsPage.MODIFIERS) },
                )
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_section_appearance),
                    onClick = { onPage(ChatSettingsPage.APPEARANCE) },
                )
                SettingMenuItemRow(
                    title = stringResource(Res.string.chat_behavior),
                    onClick = { onPage(ChatSettingsPage.BEHAVIOR) },
                )
            }
        }
        // The modifiers page reuses the shared card without its title.
        ChatSettingsPage.MODIFIERS -> AiModifiersCard(showTitle = false)
        // The appearance toggles read SettingsManager directly instead of taking values from the
        // caller, and each change is written in a coroutine.
        ChatSettingsPage.APPEARANCE -> NokoSectionCard {
            val avatars by SettingsManager.showAvatars.collectAsState(true)
            val names by SettingsManager.showNames.collectAsState(true)
            val wallpapers by SettingsManager.showChatWallpapers.collectAsState(false)
            val chips by SettingsManager.showFormatChips.collectAsState(false)
            SettingToggleRow(
                stringResource(Res.string.chat_show_avatars),
                stringResource(Res.string.chat_show_avatars_desc),
                avatars,
                { scope.launch { setShowAvatars(it) } },
            )
            SettingToggleRow(
                stringResource(Res.string.chat_show_names),
                stringResource(Res.string.chat_show_names_desc),
                names,
                { scope.launch { setShowNames(it) } },
            )
            SettingToggleRow(
                stringResource(Res.string.chat_show_wallpapers),
                stringResource(Res.string.chat_show_wallpapers_desc),
                wallpapers,
                { scope.launch { setShowChatWallpapers(it) } },
            )
            SettingToggleRow(
                stringResource(Res.string.chat_show_format_chips),
                stringResource(Res.string.chat_show_format_chips_desc),
                chips,
                { scope.launch { setShowFormatChips(it) } },
            )
        }
        // The remember-persona value comes from the caller, while the short-message warning is
        // read here.
        ChatSettingsPage.BEHAVIOR -> NokoSectionCard {
            val warn by SettingsManager.warnShortFirstMessage.collectAsState(true)
            SettingToggleRow(
                stringResource(Res.string.chat_remember_persona),
                stringResource(Res.string.chat_remember_persona_desc),
                rememberChatPersona,
                { scope.launch { setRememberChatPersona(it) } },
            )
            SettingToggleRow(
                stringResource(Res.string.chat_warn_short),
                stringResource(Res.string.chat_warn_short_desc),
                warn,
                { scope.launch { setWarnShortFirstMessage(it) } },
            )
            Text(stringResource(Res.string.chat_long_press_send), style = MaterialTheme.typography.titleSmall)
            // There is one label for each of the four actions. labels.getValue below throws if
            // SendLongPressAction gains an entry that has no label here.
            val labels = mapOf(
                SendLongPressAction.NOTHING to stringResource(Res.string.chat_long_press_nothing),
                SendLongPressAction.ZEN to stringResource(Res.string.chat_long_press_zen),
                SendLongPressAction.NEW_CHAT to stringResource(Res.string.chat_new),
                SendLongPressAction.NEW_SECRET_CHAT to stringResource(Res.string.chat_new_secret),
            )
            // One radio per enum entry, selected when it equals the saved action. Tapping a radio
            // saves that action.
            SendLongPressAction.entries.forEach { action ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        action == longPressAction,
                        onClick = { scope.launch { saveSendLongPressAction(action) } },
                    )
                    Text(labels.getValue(action))
                }
            }
        }
    }
}
