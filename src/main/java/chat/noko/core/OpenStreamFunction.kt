package chat.noko.core

import chat.noko.core.api.StreamEvent
import chat.noko.model.api.ChatRequest
import kotlinx.coroutines.flow.Flow

/**
 * Opens the chat stream for an API key and request. Default: [defaultOpenStream].
 */
internal typealias OpenStreamFunction = suspend (String, ChatRequest) -> Flow<StreamEvent>
