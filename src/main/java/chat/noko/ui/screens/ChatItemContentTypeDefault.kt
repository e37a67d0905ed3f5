package chat.noko.ui.screens

/**
 * Default per-item content type for the chat list: null for every item.
 */
internal val ChatItemContentTypeDefault: (Any) -> Any? = { null }
