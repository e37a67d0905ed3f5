/*
 * Desktop entry point: reads an optional character file named by the first argument, then opens
 * one window, plus a tray icon where the system supports one. The window shows a loading box until
 * bootSecureInit has run. It then shows the main app, passing it a tray-backed notifier and, when
 * a file was read, a deep link into the character importer.
 */
package chat.noko

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import chat.noko.core.bootSecureInit
import chat.noko.ui.NokoApp
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.platform.TrayStreamCompleteNotifier
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.theme.NokoTheme
import java.awt.SystemTray
import java.io.File

/** Starts the app; a character file named on the command line opens in the importer. */
fun main(args: Array<String>) {
    // A missing or unreadable file gives null instead of a crash, so the app starts normally
    // without an import.
    val importBytes = args.firstOrNull()?.let { runCatching { File(it).readBytes() }.getOrNull() }
    application {
        val trayState = rememberTrayState()
        if (SystemTray.isSupported()) Tray(
            icon = rememberVectorPainter(Icons.Rounded.ChatBubble),
            state = trayState,
            tooltip = "Noko",
        )
        // Keyed on trayState, so the notifier is built once and reused across recompositions.
        val notifier = remember(trayState) { TrayStreamCompleteNotifier(trayState) }
        Window(onCloseRequest = ::exitApplication, title = "Noko") {
            var booted by remember { mutableStateOf(false) }
            // The Unit key runs boot once per window, not on every recomposition; flipping booted
            // swaps the loading box for the app.
            LaunchedEffect(Unit) {
                bootSecureInit()
                booted = true
            }
            NokoTheme {
                if (booted) NokoApp(
                    notifier,
                    importBytes?.let { SettingsDeepLink.CHARACTER_IMPORT(it) },
                ) else NokoLoadingBox()
            }
        }
    }
}
