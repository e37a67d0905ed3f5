/*
 * Saves each chat as one JSON file named after its id, holding its meta and its messages together.
 * A message cache sits in front of the files for instant reads. recentChats is a StateFlow of
 * every chat's meta. It is built by reading all files in the chats folder when the object is first
 * used, and is then kept current by saveChat and deleteChatsForCharacter instead of by rescanning.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.nokoJson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okio.Path
import okio.buffer

@Serializable
private data class SavedChat(val meta: ChatSessionMeta, val messages: List<ChatMessage>)

/** Saved chats, one JSON file each in the chats folder, with an in-memory cache. */
object ChatStorage {
    private val cache = ConcurrentHashMap<String, List<ChatMessage>>()
    private val lock = Mutex()

    /**
     * The folder scan runs on whichever thread first touches ChatStorage; files that fail to parse
     * are left out of the list.
     */
    private val _recentChats = MutableStateFlow(
        AppPaths.fileSystem.list(AppPaths.chats).mapNotNull { read(it)?.meta }.sortedByDescending { it.timestamp },
    )

    /** Every saved chat's meta, newest first. */
    val recentChats: StateFlow<List<ChatSessionMeta>> = _recentChats.asStateFlow()

    private fun file(id: String): Path = AppPaths.chats.resolve("$id.json")

    /**
     * Any read or decode failure, including a missing file, gives null.
     */
    private fun read(path: Path): SavedChat? = runCatching {
        nokoJson.decodeFromString(SavedChat.serializer(), AppPaths.fileSystem.read(path) { readUtf8() })
    }.getOrNull()

    fun cachedChat(id: String): List<ChatMessage>? = cache[id]

    suspend fun loadChat(id: String): List<ChatMessage>? = withContext(Dispatchers.IO) {
        // Only a successful load fills the cache; a missing or corrupt chat leaves it as it was.
        read(file(id))?.messages?.also { cache[id] = it }
    }

    suspend fun saveChat(id: String, messages: List<ChatMessage>, meta: ChatSessionMeta) {
        // The cache is set before the write, so cachedChat returns the new messages at once, even
        // while the file is still being written.
        cache[id] = messages
        // The mutex lets only one chat file be written at a time.
        lock.withLock {
            withContext(Dispatchers.IO) {
                AppPaths.fileSystem.sink(file(id)).buffer().use {
                    it.writeUtf8(nokoJson.encodeToString(SavedChat.serializer(), SavedChat(meta, messages)))
                }
            }
        }
        // Drops any older meta with the same id, then re-sorts; e.g. saving an existing chat again
        // moves it to the place of its new timestamp.
        _recentChats.update { list -> (list.filterNot { it.id == id } + meta).sortedByDescending { it.timestamp } }
    }

    /** Deletes every saved chat with this character. */
    suspend fun deleteChatsForCharacter(characterId: String) {
        // The ids come from the meta list, so only chats listed there are deleted.
        val gone = _recentChats.value.filter { it.characterId == characterId }.map { it.id }
        withContext(Dispatchers.IO) { gone.forEach { AppPaths.fileSystem.delete(file(it)) } }
        gone.forEach { cache.remove(it) }
        _recentChats.update { list -> list.filterNot { it.id in gone } }
    }
}
