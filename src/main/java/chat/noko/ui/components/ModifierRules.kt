package chat.noko.ui.components

import chat.noko.model.ModifierConstraint
import kotlinx.serialization.Serializable

/** A character's modifier rules: what chats with it must use, and what they may not. */
@Serializable
data class ModifierRules(
    val required: List<ModifierConstraint> = emptyList(),
    val blocked: List<String> = emptyList(),
)

enum class ModifierConstraintState { ANY, REQUIRED, BLOCKED }
