/*
 * Hosts the four panes in one Scaffold with a bottom bar. Every pane not parked by the fade is
 * composed, stacked in one Box with the selected one on top, and the fade decides how each is
 * drawn. The recent-chats and chat panes share one ChatSessionController, and settings can be
 * opened at a given place through a deep link, from the start or from the other panes.
 */
package chat.noko.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import chat.noko.core.ChatSessionController
import chat.noko.core.StreamCompleteNotifier
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.nav_chat
import chat.noko.shared.resources.nav_chats
import chat.noko.shared.resources.nav_explore
import chat.noko.shared.resources.settings_title
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.components.rememberPaneFadeThrough
import chat.noko.ui.screens.ChatScreen
import chat.noko.ui.screens.RecentChatsScreen
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.SettingsNavHost
import chat.noko.ui.screens.explore.ExploreScreen
import org.jetbrains.compose.resources.stringResource

/**
 * These values are also the indices into tabs and the keys of the saved pane state, so their order
 * must match the order of tabs.
 */
private const val PANE_RECENT = 0
private const val PANE_CHAT = 1
private const val PANE_EXPLORE = 2
private const val PANE_SETTINGS = 3

/** The app's four panes: recent chats, the chat, Explore and settings, faded through on switching. */
@Composable
fun NokoApp(streamCompleteNotifier: StreamCompleteNotifier, initialDeepLink: SettingsDeepLink? = null) {
    // Survives recreation; starts on settings when a deep link is given, else on the chat.
    var selectedTab by rememberSaveable { mutableIntStateOf(if (initialDeepLink != null) PANE_SETTINGS else PANE_CHAT) }
    // Fed the selected pane on each recomposition, so it can run the fade when the selection
    // changes.
    val fade = rememberPaneFadeThrough(selectedTab)
    // Created once and shared by the recent-chats and chat panes; disposed when NokoApp leaves the
    // composition.
    val controller = remember { ChatSessionController() }
    DisposableEffect(Unit) { onDispose { controller.dispose() } }
    // Held until the settings host reports it consumed, so it is applied once.
    var settingsDeepLink by remember { mutableStateOf(initialDeepLink) }
    // Keyed by pane index, it keeps each pane's saved state while that pane is parked and out of
    // composition.
    val holder = rememberSaveableStateHolder()
    // Sets the link before switching, so the settings pane sees it on its first composition.
    val openSettings = { link: SettingsDeepLink -> settingsDeepLink = link; selectedTab = PANE_SETTINGS }
    val tabs = listOf(
        Icons.Rounded.History to stringResource(Res.string.nav_chats),
        Icons.Rounded.ChatBubble to stringResource(Res.string.nav_chat),
        Icons.Rounded.Explore to stringResource(Res.string.nav_explore),
        Icons.Rounded.Settings to stringResource(Res.string.settings_title),
    )
    Scaffold(bottomBar = {
        NavigationBar {
            // The list index is the pane id, matching the PANE_ constants.
            tabs.forEachIndexed { pane, (icon, label) ->
                NavigationBarItem(
                    selected = pane == selectedTab,
                    onClick = { selectedTab = pane },
                    icon = { Icon(icon, null) },
                    label = { Text(label) },
                )
            }
        }
    }) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            for (pane in tabs.indices) {
                // A parked pane is left out of composition entirely; only its saved state in the
                // holder remains.
                if (fade.paneParked(pane, selectedTab)) continue
                // The selected pane gets zIndex 1 so it draws above a pane still fading out.
                Box(
                    Modifier.fillMaxSize().zIndex(
                        if (pane == selectedTab) 1f else 0f,
                    ).graphicsLayer { fade.applyTo(this, pane) },
                ) {
                    // Screens learn whether they are the selected pane; a pane still drawn during
                    // the fade sees false.
                    CompositionLocalProvider(LocalPaneVisible provides (pane == selectedTab)) {
                        holder.SaveableStateProvider(pane) {
                            when (pane) {
                                // Opening a chat from the list switches to the chat pane, which
                                // shows it through the shared controller.
                                PANE_RECENT -> RecentChatsScreen(
                                    controller,
                                    onOpened = { selectedTab = PANE_CHAT },
                                    onOpenSettings = openSettings,
                                )
                                PANE_CHAT -> ChatScreen(
                                    controller,
                                    streamCompleteNotifier,
                                    onOpenSettings = openSettings,
                                )
                                PANE_EXPLORE -> ExploreScreen()
                                else -> SettingsNavHost(
                                    deepLink = settingsDeepLink,
                                    onDeepLinkConsumed = { settingsDeepLink = null },
                                    onOpenExplore = { selectedTab = PANE_EXPLORE },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
