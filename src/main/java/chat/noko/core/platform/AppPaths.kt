/*
 * Resolves the data root once, when the object is first used, and creates it and the avatars and
 * chats folders under it.
 */
package chat.noko.core.platform

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Where the app keeps its files: `-Dnoko.dataDir` or `NOKO_DATA_DIR`, else the platform's
 * per-user data folder.
 */
object AppPaths {
    val fileSystem: FileSystem = FileSystem.SYSTEM

    /**
     * The property wins over the environment variable, which wins over the platform default.
     */
    val root: Path = (System.getProperty("noko.dataDir") ?: System.getenv("NOKO_DATA_DIR") ?: defaultRoot())
        .toPath().also { fileSystem.createDirectories(it) }

    val avatars: Path = root.resolve("avatars").also { fileSystem.createDirectories(it) }

    val chats: Path = root.resolve("chats").also { fileSystem.createDirectories(it) }

    /**
     * With no XDG_DATA_HOME on Linux this gives $home/.local/share/noko, lower-case there and Noko
     * elsewhere.
     */
    private fun defaultRoot(): String {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.startsWith("windows") -> "${System.getenv("APPDATA") ?: home}/Noko"
            os.startsWith("mac") -> "$home/Library/Application Support/Noko"
            else -> "${System.getenv("XDG_DATA_HOME") ?: "$home/.local/share"}/noko"
        }
    }
}
