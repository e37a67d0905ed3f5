package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * A `.nokc` character export: the [PersonaEntry] plus optional pictures
 * carried inline as base64.
 */
@Serializable
data class NokcCharacter(
    val entry: PersonaEntry,
    val avatarBase64: String? = null,
    val wallpaperBase64: String? = null
)
