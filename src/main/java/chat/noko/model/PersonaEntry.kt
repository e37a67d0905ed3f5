/*
 * One record type holds both personas and characters, told apart by type; the defaults let entries
 * written with fewer fields still decode.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * Stored as the constant's name, so renaming a constant breaks saved entries.
 */
@Serializable
enum class PersonaType { PERSONA, CHARACTER }

/** A persona (who the user is) or a character (who the user chats with). */
@Serializable
data class PersonaEntry(
    val id: String,
    val type: PersonaType,
    val name: String,
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val greetingMessage: String? = null,
    val exampleDialogue: String? = null,
    val alternateGreetings: List<String> = emptyList(),
    val requiredModifiers: List<ModifierConstraint> = emptyList(),
    val blockedModifiers: List<String> = emptyList(),
    val avatarFileName: String? = null,
    val wallpaperFileName: String? = null,
    val createdAt: Long = 0L,
)
