/*
 * Keeps avatar and wallpaper images as files in the avatars directory, named
 * prefix_id_epochMillis.jpg. Both save methods go through savePrefixed, which securely deletes the
 * older files for that prefix and id, writes the new bytes and returns the bare file name. Callers
 * hold that name and pass it back to getPath, readBytes, delete or deleteIfDetached, and getPath
 * checks the name before resolving it.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okio.Path
import okio.buffer

/**
 * Storage for avatars and wallpapers. Files live in the avatars directory
 * with a per-kind prefix so a wallpaper save never wipes the avatar of the same
 * id.
 */
object AvatarStorage {

    suspend fun saveBytes(bytes: ByteArray, id: String): String =
        savePrefixed("avatar", bytes, id)

    suspend fun saveWallpaperBytes(bytes: ByteArray, id: String): String =
        savePrefixed("wallpaper", bytes, id)

    private suspend fun savePrefixed(prefix: String, bytes: ByteArray, id: String): String =
        withContext(Dispatchers.Default) {
            val fs = AppPaths.fileSystem
            val dir = AppPaths.avatars

            // The trailing underscore in the match keeps ids apart: for id "1", "avatar_1_" does
            // not match "avatar_12_500.jpg".
            fs.list(dir).filter {
                it.name.startsWith("${prefix}_${id}_") && it.name.endsWith(".jpg")
            }.forEach { FileUtils.secureDelete(it) }

            // The millisecond timestamp gives each save a new name.
            val fileName = "${prefix}_${id}_${Clock.System.now().toEpochMilliseconds()}.jpg"
            val file = dir.resolve(fileName)

            fs.sink(file, mustCreate = false).buffer().use { it.write(bytes) }
            fileName
        }

    fun getPath(fileName: String): Path {
        requireSafeFileName(fileName)
        return AppPaths.avatars.resolve(fileName)
    }

    suspend fun readBytes(fileName: String): ByteArray = withContext(Dispatchers.Default) {
        AppPaths.fileSystem.read(getPath(fileName)) { readByteArray() }
    }

    suspend fun delete(fileName: String) {
        withContext(Dispatchers.Default) {
            FileUtils.secureDelete(getPath(fileName))
        }
    }

    /** Deletes a stored file that no saved persona or character uses any more. */
    suspend fun deleteIfDetached(fileName: String?) {
        if (fileName == null) return
        // first() reads a single snapshot of the entries.
        val used = SettingsManager.allEntries.first().any {
            it.avatarFileName == fileName || it.wallpaperFileName == fileName
        }
        if (!used) delete(fileName)
    }

    private fun requireSafeFileName(fileName: String) {
        require(!fileName.contains("..") && !fileName.contains('/')) {
            "Invalid avatar filename"
        }
    }
}
