package chat.noko.core

/** The kind of one streamed chunk. */
enum class ChunkKind { REASONING, INTERNAL_THOUGHTS, CONTENT, USAGE }
