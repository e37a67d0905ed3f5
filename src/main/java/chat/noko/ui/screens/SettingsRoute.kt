package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.model.PersonaType
import kotlinx.serialization.Serializable

/** A page of the settings stack; the stack is saved as a list of these. */
@Serializable
sealed interface SettingsRoute {
    @Serializable data object Settings : SettingsRoute
    @Serializable data class Personas(val type: PersonaType) : SettingsRoute
    @Serializable data class PersonaEdit(val type: PersonaType, val id: String?) : SettingsRoute
    @Serializable data object Models : SettingsRoute
    @Serializable data object Appearance : SettingsRoute
    @Serializable data object Polkit : SettingsRoute
    @Serializable data object NokoLabs : SettingsRoute
    @Serializable data object Treatments : SettingsRoute
    @Serializable data object UsageLimits : SettingsRoute
    @Serializable data object Account : SettingsRoute
    @Serializable data object Security : SettingsRoute
    @Serializable data object DeviceLink : SettingsRoute
    @Serializable data object MyCharacters : SettingsRoute
    @Serializable data class ExploreDetail(val id: String) : SettingsRoute
    /** The file's bytes are held by the nav host, not in the saved stack. */
    @Serializable data object CharacterImport : SettingsRoute
}

/** A settings page opened from elsewhere in the app. */
sealed interface SettingsDeepLink {
    data object CHARACTERS : SettingsDeepLink
    data object PERSONAS : SettingsDeepLink
    data object BILLING_AND_USAGE : SettingsDeepLink
    class CHARACTER_IMPORT(val bytes: ByteArray) : SettingsDeepLink
}

/** Goes back one page; the root stays. */
internal fun pop(stack: SnapshotStateList<SettingsRoute>) {
    if (stack.size > 1) stack.removeAt(stack.lastIndex)
}
