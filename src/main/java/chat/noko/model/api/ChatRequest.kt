/*
 * Wire types for the chat completion body: persona, character and modifiers travel as nested
 * objects, and stream defaults to true.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiMessage(val role: String, val content: String)

@Serializable
data class WirePersona(val name: String, val description: String)

@Serializable
data class WireCharacter(
    val name: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val exampleDialogue: String,
)

/**
 * internalThoughts is always sent; replyLength may be left out.
 */
@Serializable
data class WireModifiers(val internalThoughts: Boolean, val replyLength: String? = null)

/**
 * Wraps a single switch for the model's reasoning.
 */
@Serializable
data class ReasoningConfig(val enabled: Boolean)

/** Body of the streaming chat completion request. */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ApiMessage>,
    val stream: Boolean = true,
    val preset: String? = null,
    val persona: WirePersona? = null,
    val character: WireCharacter? = null,
    val modifiers: WireModifiers? = null,
    val characterId: String? = null,
    val reasoning: ReasoningConfig? = null,
)
