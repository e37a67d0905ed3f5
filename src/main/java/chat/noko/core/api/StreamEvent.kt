package chat.noko.core.api

import chat.noko.core.ChunkKind

/** One event of a streamed reply. The last [Content] carries the finish reason. */
sealed class StreamEvent(val kind: ChunkKind, val content: String? = null, val finishReason: String? = null) {
    class Reasoning(val text: String) : StreamEvent(ChunkKind.REASONING, text)
    class InternalThoughts(val text: String) : StreamEvent(ChunkKind.INTERNAL_THOUGHTS, text)
    class Content(val text: String, finishReason: String? = null) : StreamEvent(ChunkKind.CONTENT, text, finishReason)
    object Usage : StreamEvent(ChunkKind.USAGE)
}
