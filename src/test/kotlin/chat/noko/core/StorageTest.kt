/*
 * Checks that settings and image files persist through SettingsManager and AvatarStorage. The
 * settings test writes values, then loads SettingsManager a second time in a separate class loader
 * and reads the theme by reflection. The image test saves, replaces, reads and deletes avatar and
 * wallpaper files under one entry id, and shows that deleteIfDetached respects a saved entry that
 * still points at a file.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import java.io.File
import java.net.URLClassLoader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StorageTest {
    @Test
    fun `settings survive a restart`() = runBlocking {
        SettingsManager.setThemeMode(ThemeMode.DARK)
        SettingsManager.setReplyLength("long")
        // A fresh class loader stands for a new start of the program reading the same folder.
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        // The platform loader is the parent, not the app loader, so SettingsManager is defined
        // anew instead of being shared with this test; use closes the loader afterwards.
        URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            val cls = loader.loadClass("chat.noko.core.SettingsManager")
            assertEquals(
                "DARK",
                cls.getMethod("currentThemeMode").invoke(cls.getField("INSTANCE").get(null)).toString(),
            )
        }
        assertEquals("long", SettingsManager.replyLength.first())
    }

    @Test
    fun `avatars and wallpapers are kept per kind and id`() = runBlocking {
        val avatar = AvatarStorage.saveBytes(byteArrayOf(1, 2), "p1")
        val wallpaper = AvatarStorage.saveWallpaperBytes(byteArrayOf(3), "p1")
        // The short pause keeps the second avatar save from landing in the same millisecond as the
        // first.
        Thread.sleep(2)
        val newAvatar = AvatarStorage.saveBytes(byteArrayOf(4), "p1")
        // A new avatar for the same id replaces the old file, while the wallpaper of that id is
        // left alone.
        assertFalse(AppPaths.fileSystem.exists(AvatarStorage.getPath(avatar)))
        assertContentEquals(byteArrayOf(3), AvatarStorage.readBytes(wallpaper))
        assertContentEquals(byteArrayOf(4), AvatarStorage.readBytes(newAvatar))
        AvatarStorage.delete(newAvatar)
        assertFalse(AppPaths.fileSystem.exists(AvatarStorage.getPath(newAvatar)))
        // A name that climbs out of the storage folder is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { AvatarStorage.getPath("../settings.json") }
        // A file a saved entry still uses stays; a detached one goes.
        SettingsManager.saveEntry(PersonaEntry("p1", PersonaType.PERSONA, "Ann", wallpaperFileName = wallpaper))
        AvatarStorage.deleteIfDetached(wallpaper)
        assertTrue(AppPaths.fileSystem.exists(AvatarStorage.getPath(wallpaper)))
        SettingsManager.deleteEntry("p1")
        AvatarStorage.deleteIfDetached(wallpaper)
        assertFalse(AppPaths.fileSystem.exists(AvatarStorage.getPath(wallpaper)))
    }
}
