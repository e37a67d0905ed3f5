/*
 * Shared test fixtures for the chat core. NoHaptics satisfies ChatHaptics with no effect, and
 * character() builds a character entry with overridable id, greeting and alternates. testContext
 * assembles a ChatSessionContext with fixed hint strings and the real emoji, action and emphasis
 * transforms. Two coroutine helpers wait for a flow value or a condition, failing after ten
 * seconds instead of hanging the test.
 */
package chat.noko

import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionContext
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.stripEmojis
import chat.noko.core.stripEmphasisMarkers
import chat.noko.core.structureActions
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.defaultPromptPreset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Every haptic callback returns Unit, so chat code can run in tests without a device.
 */
object NoHaptics : ChatHaptics {
    override fun tap() = Unit
    override fun tick() = Unit
    override fun reject() = Unit
    override fun confirm() = Unit
}

/**
 * The default greeting keeps its {{user}} and {{char}} placeholders so tests can check
 * substitution. Passing null exercises the no-greeting path.
 */
fun character(
    id: String = "c1",
    greeting: String? = "Hello {{user}}, I am {{char}}.",
    alternates: List<String> = emptyList(),
) =
    PersonaEntry(
        id,
        PersonaType.CHARACTER,
        "Yuki",
        description = "A fox",
        greetingMessage = greeting,
        alternateGreetings = alternates,
    )

/** A chat context as the chat screen builds it. */
fun testContext(
    character: PersonaEntry? = character(),
    persona: PersonaEntry? = null,
    internalThoughts: Boolean = false,
    isVisible: Boolean = true,
    streamNotifications: Boolean = false,
    notifier: StreamCompleteNotifier = StreamCompleteNotifier { _, _, _ -> },
    trimEmojis: Boolean = false,
    structure: Boolean = false,
    replyLength: String = "auto",
) = ChatSessionContext(
    modelId = "yume",
    apiKey = "",
    activePreset = defaultPromptPreset(),
    activePersona = persona,
    activeCharacter = character,
    internalThoughts = internalThoughts,
    replyLength = replyLength,
    nokoPolkitTrimEmojis = trimEmojis,
    nokoPolkitStructureActions = structure,
    livePresetId = "default",
    liveInternalThoughts = internalThoughts,
    liveReplyLength = "auto",
    rememberChatPersona = false,
    selectedPersonaId = persona?.id,
    allEntries = listOfNotNull(character, persona),
    streamNotifications = streamNotifications,
    isVisible = isVisible,
    youFallback = "You",
    turnTooBigHint = "Too big",
    swipeRetryHint = "Swipe to retry",
    sessionExpiredMsg = "Session expired",
    notificationTitleTemplates = listOf("%1\$s replied"),
    aiFallbackName = "Assistant",
    stripEmojis = ::stripEmojis,
    structureActions = ::structureActions,
    stripEmphasisMarkers = ::stripEmphasisMarkers,
    haptics = NoHaptics,
    streamNotifier = notifier,
)

/**
 * first(predicate) returns the earliest matching value. withTimeout throws
 * TimeoutCancellationException after 10 000 ms, so a value that never arrives fails the test.
 */
suspend fun <T> Flow<T>.awaitValue(predicate: (T) -> Boolean): T = withTimeout(10_000) { first(predicate) }

/** Waits on the calling dispatcher until [condition] holds. */
suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(5) }
