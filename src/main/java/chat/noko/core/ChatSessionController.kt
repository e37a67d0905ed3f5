package chat.noko.core

import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.api.StreamEvent
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.SwipeAlternative
import chat.noko.model.api.ChatRequest

import kotlinx.coroutines.flow.Flow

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
        characterName = character.name,
        characterAvatarFileName = character.avatarFileName,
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
