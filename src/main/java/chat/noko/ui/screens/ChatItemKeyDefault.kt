package chat.noko.ui.screens

/**
 * Default per-item lambda for the chat list: returns null for every item.
 */
internal val ChatItemKeyDefault: (Any) -> Any? = { null }
