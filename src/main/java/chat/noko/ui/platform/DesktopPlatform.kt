package chat.noko.ui.platform

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import chat.noko.core.StreamCompleteNotifier
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/** Desktop notifications need no permission; they are possible wherever there is a system tray. */
object NotificationPermission {
    suspend fun request(): Boolean = !GraphicsEnvironment.isHeadless() && SystemTray.isSupported()
}

class PickedFile(val name: String, val data: ByteArray)

/** Opens the system's file dialog. */
object FilePicker {
    suspend fun pickFile(extensions: List<String>): PickedFile? {
        val file = withContext(Dispatchers.Swing) {
            val dialog = FileDialog(null as Frame?, "Open", FileDialog.LOAD)
            dialog.setFilenameFilter { _, name -> extensions.any { name.endsWith(".$it", ignoreCase = true) } }
            dialog.isVisible = true
            dialog.file?.let { File(dialog.directory, it) }
        } ?: return null
        // A file that can't be read counts as no pick.
        return withContext(Dispatchers.IO) { runCatching { PickedFile(file.name, file.readBytes()) }.getOrNull() }
    }
}

/** Shows finished replies as notifications of the app's tray icon. */
class TrayStreamCompleteNotifier(private val trayState: TrayState) : StreamCompleteNotifier {
    override fun show(chatId: String, title: String, body: String) =
        trayState.sendNotification(Notification(title, body))
}
