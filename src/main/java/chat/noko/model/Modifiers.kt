package chat.noko.model

import kotlinx.serialization.Serializable

/** Catalog ids of the generation modifiers. */
const val MODIFIER_ID_INTERNAL_THOUGHTS = "internal_thoughts"
/**
 * The clamp functions match constraints by these ids alone, so a required or blocked entry applies
 * to whichever catalog entry shares the id.
 */
const val MODIFIER_ID_REPLY_LENGTH = "reply_length"
const val MODIFIER_ID_AUTO_FORMAT = "auto_format"

/** The built-in generation-modifier catalog. */
val MODIFIER_CATALOG: List<ModifierDescriptor> = listOf(
    ModifierDescriptor(
        id = MODIFIER_ID_INTERNAL_THOUGHTS,
        kind = ModifierKind.TOGGLE
    ),
    ModifierDescriptor(
        id = MODIFIER_ID_REPLY_LENGTH,
        kind = ModifierKind.CHOICE,
        values = listOf(REPLY_LENGTH_SHORT, REPLY_LENGTH_LONG)
    ),
    ModifierDescriptor(
        id = MODIFIER_ID_AUTO_FORMAT,
        kind = ModifierKind.TOGGLE
    )
)

/**
 * Clamp a toggle: a required id is forced on, a blocked id is forced off,
 * otherwise the stored value is kept.
 */
fun clampToggleModifier(
    id: String,
    value: Boolean,
    required: List<ModifierConstraint>,
    blocked: List<String>
): Boolean = when {
    // Required is checked before blocked, so an id listed in both ends up on.
    required.any { it.id == id } -> true
    // Blocked holds bare ids, so any entry forces the toggle off whatever was stored.
    blocked.contains(id) -> false
    else -> value
}

/**
 * Clamp a choice: a required value wins over the stored pick, then blocked
 * ids fall back to [defaultValue].
 */
fun clampChoiceModifier(
    id: String,
    value: String,
    defaultValue: String,
    required: List<ModifierConstraint>,
    blocked: List<String>
): String = required.firstOrNull { it.id == id }?.value
    ?: if (blocked.contains(id)) defaultValue else value

enum class ModifierKind { TOGGLE, CHOICE }

/** A catalog modifier; [values] are a choice modifier's options. */
data class ModifierDescriptor(val id: String, val kind: ModifierKind, val values: List<String> = emptyList())

/** A character's rule: modifier [id] is required (with [value] for a choice). */
@Serializable
data class ModifierConstraint(val id: String, val value: String? = null)
