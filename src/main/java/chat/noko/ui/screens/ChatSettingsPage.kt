package chat.noko.ui.screens

/** chat settings page state - UI component. */
private enum class ChatSettingsPage { MAIN, MODIFIERS, APPEARANCE, BEHAVIOR }
