package chat.noko.core

import chat.noko.core.platform.AppPaths
import okio.Path
import okio.buffer

object FileUtils {
    /** Overwrites the file with zeros before deleting it. A missing file is left alone. */
    fun secureDelete(path: Path) {
        val fs = AppPaths.fileSystem
        val size = fs.metadataOrNull(path)?.size ?: return
        fs.sink(path).buffer().use { sink -> sink.write(ByteArray(size.toInt())); sink.flush() }
        fs.delete(path)
    }
}
