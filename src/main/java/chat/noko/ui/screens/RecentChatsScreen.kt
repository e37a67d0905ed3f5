/*
 * Shows saved chats from ChatStorage.recentChats as cards, each with the character's avatar,
 * names, a preview, a timestamp and an unread badge. When there are no chats it shows an empty
 * state instead, which links to character settings. Tapping a card runs one coroutine that loads
 * the chat into the ChatSessionController, clears its unread mark in storage, and then calls
 * onOpened. Navigation therefore happens only after the chat has been opened.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatSessionController
import chat.noko.core.ChatStorage
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_pick_character
import chat.noko.shared.resources.recent_empty
import chat.noko.shared.resources.recent_title
import chat.noko.ui.components.NokoAdaptiveTopBar
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.components.NokoSectionCard
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Timestamps use a 24-hour clock without seconds, in the device's time zone. That zone is read
 * once, when this formatter is created.
 */
private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/** Saved chats, newest first; opening one loads it into the chat. */
@Composable
fun RecentChatsScreen(
    controller: ChatSessionController,
    onOpened: () -> Unit,
    onOpenSettings: (SettingsDeepLink) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // collectAsState is called with no initial value, which requires recentChats to be a
    // StateFlow.
    val chats by ChatStorage.recentChats.collectAsState()
    // The navigationIcon is empty, so this top bar has no back button.
    Scaffold(
        topBar = { NokoAdaptiveTopBar(title = { Text(stringResource(Res.string.recent_title)) }, navigationIcon = {}) },
    ) { pad ->
        if (chats.isEmpty()) {
            Column(
                Modifier.padding(pad).fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            ) {
                Text(stringResource(Res.string.recent_empty))
                // The empty state sends the user to the character list in settings to start a chat
                // from there.
                Button(onClick = { onOpenSettings(SettingsDeepLink.CHARACTERS) }) {
                    Text(stringResource(Res.string.chat_pick_character))
                }
            }
        } else {
            LazyColumn(
                Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by chat id, so each card keeps its identity when a newer chat moves above
                // it.
                items(chats, key = { it.id }) { meta ->
                    NokoSectionCard(
                        Modifier.clickable {
                            // The steps run in order in one coroutine: open the chat, then clear
                            // the unread mark, then call onOpened.
                            scope.launch {
                                controller.openRecent(meta)
                                // Opening a chat reads it: the saved messages are written back without the mark.
                                if (meta.unread) {
                                    // Only a chat found in the cache is rewritten. If cachedChat
                                    // returns null, the stored unread flag is left as it was.
                                    ChatStorage.cachedChat(meta.id)?.let {
                                        // meta is the snapshot drawn in the list, so apart from
                                        // unread the saved meta keeps the fields it had when the
                                        // list was composed.
                                        ChatStorage.saveChat(meta.id, it, meta.copy(unread = false))
                                    }
                                }
                                onOpened()
                            }
                        },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A PersonaEntry is built on the spot only to pass NokoAvatar the
                            // character's id, name and avatar file name, together with the Face
                            // icon and 40.
                            NokoAvatar(
                                PersonaEntry(
                                    meta.characterId,
                                    PersonaType.CHARACTER,
                                    meta.characterName,
                                    avatarFileName = meta.characterAvatarFileName,
                                ),
                                Icons.Rounded.Face,
                                40,
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                // The persona name is appended after a middle dot only when
                                // present: character A with persona B reads "A · B", and without a
                                // persona it reads just "A".
                                Text(
                                    meta.characterName + (meta.personaName?.let { " · $it" } ?: ""),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // Long previews are cut to two lines.
                                Text(meta.preview, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    timeFormat.format(Instant.ofEpochMilli(meta.timestamp)),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // The badge disappears only when recentChats emits this chat with
                                // unread set to false.
                                if (meta.unread) Box(Modifier.padding(top = 4.dp)) { Badge() }
                            }
                        }
                    }
                }
            }
        }
    }
}
