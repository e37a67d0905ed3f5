package chat.noko.ui.screens

/** chat settings page state - UI component. */
internal enum class ChatSettingsPage { MAIN, MODIFIERS, APPEARANCE, BEHAVIOR }
