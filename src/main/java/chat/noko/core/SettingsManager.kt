/*
 * Keeps the app's settings in three MutableStateFlows backed by three JSON files in the data root:
 * plain settings, persona entries, and a separate secrets file. Settings and entries are read
 * synchronously when the object initializes, while secrets load only when initSecure is called.
 * Each setter updates its flow first, then writes the new value to disk under one shared mutex.
 * Readers observe per-field flows that emit only on change. A separate group of flows holds the
 * open chat's overrides, which are never written.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.PRESET_ID_DEFAULT
import chat.noko.model.PersonaEntry
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.nokoJson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import okio.Path
import okio.buffer

enum class ThemeMode { SYSTEM, LIGHT, DARK }

enum class SendLongPressAction { NOTHING, ZEN, NEW_CHAT, NEW_SECRET_CHAT }

data class AppLanguage(val tag: String, val endonym: String)

/** Languages with their own strings; English is the default set. */
val SUPPORTED_LANGUAGES: List<AppLanguage> = listOf(AppLanguage("en", "English"))

/** The plain settings, saved together as settings.json. */
@Serializable
data class SettingsData(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val amoledMode: Boolean = false,
    val dynamicColor: Boolean = false,
    val appLanguage: String = "system",
    val reduceMotion: Boolean = false,
    val hapticsEnabled: Boolean = true,
    val accountUsername: String = "",
    val modelId: String = MODEL_ID_YUME,
    val presetId: String = PRESET_ID_DEFAULT,
    val internalThoughts: Boolean = false,
    val replyLength: String = REPLY_LENGTH_AUTO,
    val nokoPolkitTrimEmojis: Boolean = false,
    val nokoPolkitStructureActions: Boolean = false,
    val nokoPolkitStreamNotifications: Boolean = false,
    val selectedCharacterId: String? = null,
    val selectedPersonaId: String = "",
    val rememberChatPersona: Boolean = false,
    val showAvatars: Boolean = true,
    val showNames: Boolean = true,
    val showChatWallpapers: Boolean = false,
    val showFormatChips: Boolean = false,
    val warnShortFirstMessage: Boolean = true,
    val wallpaperPromptShown: Boolean = false,
    val sendLongPressAction: SendLongPressAction = SendLongPressAction.NOTHING,
    val tourChatPending: Boolean = true,
    val toursPending: Boolean = true,
)

/**
 * Kept apart from SettingsData so the API key goes to its own file, which write restricts to the
 * owner.
 */
@Serializable
private data class SecureData(val apiKey: String = "")

/**
 * The app's settings, personas and characters, kept as JSON files in the data folder. Values load
 * when the object is first used, so the first frame already has them; each change is written at once.
 */
object SettingsManager {
    /**
     * All three files sit directly in the data root; a missing or unreadable one falls back to
     * defaults instead of failing.
     */
    private val settingsFile = AppPaths.root.resolve("settings.json")
    private val entriesFile = AppPaths.root.resolve("personas.json")
    private val secureFile = AppPaths.root.resolve("secure.json")
    private val writeLock = Mutex()

    /**
     * Read synchronously during object initialization, so the first collector already sees saved
     * values; an unreadable file yields SettingsData's defaults.
     */
    private val state = MutableStateFlow(readFile(settingsFile, SettingsData.serializer()) ?: SettingsData())
    private val entries = MutableStateFlow(
        readFile(entriesFile, ListSerializer(PersonaEntry.serializer())) ?: emptyList(),
    )
    /**
     * Starts blank, so apiKey emits an empty string until initSecure replaces it.
     */
    private val secure = MutableStateFlow(SecureData())

    /**
     * Applies the saved language at startup; the value "system" leaves the JVM's default locale
     * untouched.
     */
    init {
        applyLocale(state.value.appLanguage)
    }

    /**
     * distinctUntilChanged makes each field flow emit only when its own value changes, not on
     * every edit to another setting.
     */
    private fun <T> field(get: (SettingsData) -> T): Flow<T> = state.map(get).distinctUntilChanged()

    val themeMode: Flow<ThemeMode> = field { it.themeMode }
    val amoledMode: Flow<Boolean> = field { it.amoledMode }
    val dynamicColor: Flow<Boolean> = field { it.dynamicColor }
    val appLanguage: Flow<String> = field { it.appLanguage }
    val reduceMotion: Flow<Boolean> = field { it.reduceMotion }
    val hapticsEnabled: Flow<Boolean> = field { it.hapticsEnabled }
    val accountUsername: Flow<String> = field { it.accountUsername }
    val modelId: Flow<String> = field { it.modelId }
    val presetId: Flow<String> = field { it.presetId }
    val internalThoughts: Flow<Boolean> = field { it.internalThoughts }
    val replyLength: Flow<String> = field { it.replyLength }
    val nokoPolkitTrimEmojis: Flow<Boolean> = field { it.nokoPolkitTrimEmojis }
    val nokoPolkitStructureActions: Flow<Boolean> = field { it.nokoPolkitStructureActions }
    val nokoPolkitStreamNotifications: Flow<Boolean> = field { it.nokoPolkitStreamNotifications }
    val selectedCharacterId: Flow<String?> = field { it.selectedCharacterId }
    val selectedPersonaId: Flow<String> = field { it.selectedPersonaId }
    val rememberChatPersona: Flow<Boolean> = field { it.rememberChatPersona }
    val showAvatars: Flow<Boolean> = field { it.showAvatars }
    val showNames: Flow<Boolean> = field { it.showNames }
    val showChatWallpapers: Flow<Boolean> = field { it.showChatWallpapers }
    val showFormatChips: Flow<Boolean> = field { it.showFormatChips }
    val warnShortFirstMessage: Flow<Boolean> = field { it.warnShortFirstMessage }
    val sendLongPressAction: Flow<SendLongPressAction> = field { it.sendLongPressAction }
    /**
     * Combines two flags: clearAllToursPending turns this off even while tourChatPending is still
     * true.
     */
    val tourChatPending: Flow<Boolean> = field { it.tourChatPending && it.toursPending }
    val apiKey: Flow<String> = secure.map { it.apiKey }.distinctUntilChanged()
    /**
     * Exposed read-only; changes go through saveEntry and deleteEntry, which also write them to
     * disk.
     */
    val allEntries: Flow<List<PersonaEntry>> = entries.asStateFlow()

    // The open chat's state lives in memory only.
    private val _midChatActive = MutableStateFlow(false)
    val midChatActive: StateFlow<Boolean> = _midChatActive.asStateFlow()
    private val _activeChatPresetId = MutableStateFlow<String?>(null)
    val activeChatPresetId: StateFlow<String?> = _activeChatPresetId.asStateFlow()
    private val _activeChatInternalThoughts = MutableStateFlow<Boolean?>(null)
    val activeChatInternalThoughts: StateFlow<Boolean?> = _activeChatInternalThoughts.asStateFlow()
    private val _activeChatReplyLength = MutableStateFlow<String?>(null)
    val activeChatReplyLength: StateFlow<String?> = _activeChatReplyLength.asStateFlow()

    fun currentThemeMode(): ThemeMode = state.value.themeMode
    fun currentAppLanguage(): String = state.value.appLanguage

    fun getEntry(entries: List<PersonaEntry>, id: String): PersonaEntry? = entries.find { it.id == id }

    fun setMidChatActive(active: Boolean) {
        _midChatActive.value = active
    }

    /**
     * Sets all three overrides together; passing nulls clears them.
     */
    fun setActiveChatSnapshot(presetId: String?, internalThoughts: Boolean?, replyLength: String?) {
        _activeChatPresetId.value = presetId
        _activeChatInternalThoughts.value = internalThoughts
        _activeChatReplyLength.value = replyLength
    }

    /** Loads the secrets (the local API key) from their own owner-only file. */
    suspend fun initSecure() {
        // The read runs on the IO dispatcher; if the file is absent or unreadable, the current
        // value stays.
        withContext(Dispatchers.IO) { readFile(secureFile, SecureData.serializer()) }?.let { secure.value = it }
    }

    /**
     * The flow changes before the write, so observers see the new value even if writing fails; the
     * saved snapshot is state.value read after the update.
     */
    private suspend fun edit(change: (SettingsData) -> SettingsData) {
        state.update(change)
        write(settingsFile, SettingsData.serializer(), state.value)
    }

    suspend fun setThemeMode(mode: ThemeMode) = edit { it.copy(themeMode = mode) }
    suspend fun setAmoledMode(enabled: Boolean) = edit { it.copy(amoledMode = enabled) }
    suspend fun setDynamicColor(enabled: Boolean) = edit { it.copy(dynamicColor = enabled) }
    suspend fun setAppLanguage(tag: String) {
        edit { it.copy(appLanguage = tag) }
        // The locale is switched only after the new tag is saved; choosing "system" sets nothing,
        // so the current default locale stays in effect.
        applyLocale(tag)
    }
    suspend fun setReduceMotion(enabled: Boolean) = edit { it.copy(reduceMotion = enabled) }
    suspend fun setHapticsEnabled(enabled: Boolean) = edit { it.copy(hapticsEnabled = enabled) }
    suspend fun setAccountUsername(name: String) = edit { it.copy(accountUsername = name) }
    suspend fun setModelId(id: String) = edit { it.copy(modelId = id) }
    suspend fun setPresetId(id: String) = edit { it.copy(presetId = id) }
    suspend fun setInternalThoughts(enabled: Boolean) = edit { it.copy(internalThoughts = enabled) }
    suspend fun setReplyLength(value: String) = edit { it.copy(replyLength = value) }
    suspend fun setNokoPolkitTrimEmojis(enabled: Boolean) = edit { it.copy(nokoPolkitTrimEmojis = enabled) }
    suspend fun setNokoPolkitStructureActions(enabled: Boolean) = edit { it.copy(nokoPolkitStructureActions = enabled) }
    /** Auto format is on only when both tidy-up steps are. */
    suspend fun setAutoFormat(enabled: Boolean) =
        edit { it.copy(nokoPolkitTrimEmojis = enabled, nokoPolkitStructureActions = enabled) }
    suspend fun setNokoPolkitStreamNotifications(enabled: Boolean) = edit {
        it.copy(nokoPolkitStreamNotifications = enabled)
    }
    suspend fun setSelectedCharacterId(id: String?) = edit { it.copy(selectedCharacterId = id) }
    suspend fun setSelectedPersonaId(id: String) = edit { it.copy(selectedPersonaId = id) }
    suspend fun setRememberChatPersona(enabled: Boolean) = edit { it.copy(rememberChatPersona = enabled) }
    suspend fun setShowAvatars(enabled: Boolean) = edit { it.copy(showAvatars = enabled) }
    suspend fun setShowNames(enabled: Boolean) = edit { it.copy(showNames = enabled) }
    suspend fun setShowChatWallpapers(enabled: Boolean) = edit { it.copy(showChatWallpapers = enabled) }
    suspend fun setShowFormatChips(enabled: Boolean) = edit { it.copy(showFormatChips = enabled) }
    suspend fun setWarnShortFirstMessage(enabled: Boolean) = edit { it.copy(warnShortFirstMessage = enabled) }
    /**
     * One-way: no call here sets this flag back to false.
     */
    suspend fun setWallpaperPromptShown() = edit { it.copy(wallpaperPromptShown = true) }
    suspend fun setSendLongPressAction(action: SendLongPressAction) = edit { it.copy(sendLongPressAction = action) }
    /**
     * One-way, like clearAllToursPending; no call here sets either flag back to true.
     */
    suspend fun clearTourChatPending() = edit { it.copy(tourChatPending = false) }
    suspend fun clearAllToursPending() = edit { it.copy(toursPending = false) }

    suspend fun setApiKey(key: String) {
        // The whole SecureData is replaced, since the API key is its only field.
        secure.value = SecureData(key)
        // ownerOnly makes write narrow the file's permissions after every save.
        write(secureFile, SecureData.serializer(), secure.value, ownerOnly = true)
    }

    /** Adds the entry, or replaces the one with its id. */
    suspend fun saveEntry(entry: PersonaEntry) {
        // An existing id is replaced in place so list order holds, and a new id is appended; e.g.
        // saving an edited p2 into [p1, p2, p3] keeps it second.
        entries.update { list ->
            if (list.any { it.id == entry.id }) list.map { if (it.id == entry.id) entry else it } else list + entry
        }
        write(entriesFile, ListSerializer(PersonaEntry.serializer()), entries.value)
    }

    suspend fun deleteEntry(id: String) {
        // An unknown id leaves the list unchanged but still rewrites the file.
        entries.update { list -> list.filterNot { it.id == id } }
        write(entriesFile, ListSerializer(PersonaEntry.serializer()), entries.value)
    }

    private fun applyLocale(tag: String) {
        // Sets the JVM-wide default locale, so it affects every later Locale.getDefault() caller,
        // not just this app's strings.
        if (tag != "system") Locale.setDefault(Locale.forLanguageTag(tag))
    }

    /**
     * Any read or parse failure, including a missing file, returns null, so callers fall back to
     * defaults.
     */
    private fun <T> readFile(file: Path, serializer: KSerializer<T>): T? = runCatching {
        nokoJson.decodeFromString(serializer, AppPaths.fileSystem.read(file) { readUtf8() })
    }.getOrNull()

    /**
     * One mutex orders writes to all three files, so two saves never write at the same time.
     */
    private suspend fun <T> write(file: Path, serializer: KSerializer<T>, value: T, ownerOnly: Boolean = false) =
        writeLock.withLock {
            withContext(Dispatchers.IO) {
                // The sink replaces the file's contents, so each save rewrites the whole file.
                AppPaths.fileSystem.sink(file).buffer().use { it.writeUtf8(nokoJson.encodeToString(serializer, value)) }
                // Permissions are narrowed only after the contents are written.
                if (ownerOnly) restrictToOwner(file)
            }
        }
}

/** Makes a file readable by its owner alone, where the file system knows permissions. */
internal fun restrictToOwner(file: Path) {
    // On file systems without POSIX permissions the call throws, and runCatching swallows that,
    // leaving the file's permissions as they were.
    runCatching {
        java.nio.file.Files.setPosixFilePermissions(
            file.toNioPath(),
            java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"),
        )
    }
}
