package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.humanizeAuthException
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.PRESET_SUPPORTED_MODELS
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.builtInPresets
import chat.noko.model.isModelSupportedByPreset
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_my_characters
import chat.noko.shared.resources.account_screen_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.account_sign_out
import chat.noko.shared.resources.account_usage
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_delete
import chat.noko.shared.resources.device_link_approve
import chat.noko.shared.resources.explore_submit_import_unrecognized
import chat.noko.shared.resources.device_link_approved
import chat.noko.shared.resources.device_link_code
import chat.noko.shared.resources.device_link_title
import chat.noko.shared.resources.import_button
import chat.noko.shared.resources.import_found
import chat.noko.shared.resources.import_title
import chat.noko.shared.resources.models_api_key
import chat.noko.shared.resources.models_section_model
import chat.noko.shared.resources.models_section_preset
import chat.noko.shared.resources.models_unsupported
import chat.noko.shared.resources.my_characters_sign_in
import chat.noko.shared.resources.persona_delete_confirm
import chat.noko.shared.resources.persona_list_add
import chat.noko.shared.resources.persona_list_import
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.shared.resources.polkit_stream_notifications
import chat.noko.shared.resources.polkit_stream_notifications_desc
import chat.noko.shared.resources.security_link_device
import chat.noko.shared.resources.settings_models
import chat.noko.shared.resources.settings_noko_labs
import chat.noko.shared.resources.settings_noko_polkit
import chat.noko.shared.resources.treatments_open_explore
import chat.noko.shared.resources.usage_resets_at
import chat.noko.shared.resources.usage_sign_in
import chat.noko.shared.resources.usage_title
import chat.noko.shared.resources.usage_used_of_limit
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.AiModifiersCard
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NotificationPermission
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.screens.explore.ListingList
import chat.noko.ui.util.SelectionModeState
import chat.noko.ui.util.accountPlanLabel
import java.time.Instant
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/** A settings page: the scaffold and a scrolling column of cards. */
@Composable
private fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    NokoScreenScaffold(title = title, onBack = onBack, actions = actions) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
fun PersonaListScreen(
    type: PersonaType,
    onBack: () -> Unit,
    onEditPersona: (String) -> Unit,
    onCreatePersona: () -> Unit,
    onOpenImporter: ((ByteArray) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val all by SettingsManager.allEntries.collectAsState(emptyList())
    val entries = all.filter { it.type == type }
    val selection = remember { SelectionModeState() }
    val deleteTarget = remember { mutableStateOf<PersonaEntry?>(null) }
    val listItem = remember(entries, selection, haptics, type) {
        PersonaListItem(entries, selection, haptics, onEdit = { onEditPersona(it.id) }, type, deleteTarget)
    }
    PaneBackHandler(enabled = selection.isActive) { selection.clear() }
    val title = stringResource(
        if (type == PersonaType.CHARACTER) {
            Res.string.persona_list_title_characters
        } else {
            Res.string.persona_list_title_personas
        },
    )
    NokoScreenScaffold(
        title = title,
        onBack = { if (selection.isActive) selection.clear() else onBack() },
        actions = {
            if (selection.isActive) {
                IconButton(onClick = {
                    val targets = entries.filter { selection.isSelected(it.id) }
                    selection.clear()
                    scope.launch { deletePersonaEntries(targets, type) }
                }) { Icon(Icons.Rounded.Delete, stringResource(Res.string.common_delete)) }
            } else {
                if (onOpenImporter != null) {
                    IconButton(onClick = {
                        scope.launch { FilePicker.pickFile(listOf("png", "json", "nokc"))?.data?.let(onOpenImporter) }
                    }) { Icon(Icons.Rounded.FileOpen, stringResource(Res.string.persona_list_import)) }
                }
                IconButton(onClick = onCreatePersona) {
                    Icon(Icons.Rounded.Add, stringResource(Res.string.persona_list_add))
                }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(count = entries.size, key = { entries[it].id }) { index -> with(listItem) { Content(index) } }
        }
    }
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            text = { Text(stringResource(Res.string.persona_delete_confirm, target.name)) },
            confirmButton = {
                TextButton(onClick = { deleteTarget.value = null; scope.launch { deletePersonaData(target) } }) {
                    Text(stringResource(Res.string.common_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) { Text(stringResource(Res.string.common_cancel)) }
            },
        )
    }
}

@Composable
private fun RadioRow(label: String, selected: Boolean, note: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick)
        Text(label, Modifier.weight(1f))
        if (note != null) Text(
            note,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/** The chat model and prompt preset, and the local API key used while signed out. */
@Composable
fun ModelListScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val modelId by SettingsManager.modelId.collectAsState(MODEL_ID_YUME)
    val presetId by SettingsManager.presetId.collectAsState("")
    val apiKey by SettingsManager.apiKey.collectAsState("")
    val auth by AuthManager.state.collectAsState()
    val models = (PRESET_SUPPORTED_MODELS.values.flatten() + modelId).distinct()
    val unsupported = stringResource(Res.string.models_unsupported)
    SettingsPage(stringResource(Res.string.settings_models), onBack) {
        NokoSectionCard {
            Text(stringResource(Res.string.models_section_model), style = MaterialTheme.typography.titleMedium)
            models.forEach { id ->
                RadioRow(id, id == modelId, unsupported.takeIf { !isModelSupportedByPreset(id, presetId) }) {
                    scope.launch { SettingsManager.setModelId(id) }
                }
            }
        }
        NokoSectionCard {
            Text(stringResource(Res.string.models_section_preset), style = MaterialTheme.typography.titleMedium)
            builtInPresets().forEach { preset ->
                RadioRow(preset.label, preset.id == presetId) {
                    scope.launch { SettingsManager.setPresetId(preset.id) }
                }
            }
        }
        if (auth !is AuthState.SignedIn) {
            NokoSectionCard {
                OutlinedTextField(
                    apiKey,
                    { scope.launch { SettingsManager.setApiKey(it) } },
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.models_api_key)) },
                    singleLine = true,
                )
            }
        }
    }
}

@Composable
fun NokoPolkitScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val notifications by SettingsManager.nokoPolkitStreamNotifications.collectAsState(false)
    SettingsPage(stringResource(Res.string.settings_noko_polkit), onBack) {
        NokoSectionCard {
            SettingToggleRow(
                title = stringResource(Res.string.polkit_stream_notifications),
                description = stringResource(Res.string.polkit_stream_notifications_desc),
                checked = notifications,
                onCheckedChange = { v ->
                    scope.launch { applyNotificationPermission(v, NotificationPermission, haptics) }
                },
            )
        }
    }
}

@Composable
fun NokoLabsScreen(onBack: () -> Unit) {
    SettingsPage(stringResource(Res.string.settings_noko_labs), onBack) { AiModifiersCard() }
}

/** Debug page. */
@Composable
fun TreatmentsScreen(onBack: () -> Unit, onOpenExplore: () -> Unit) {
    SettingsPage("Treatments", onBack) {
        Button(onClick = onOpenExplore) { Text(stringResource(Res.string.treatments_open_explore)) }
    }
}

@Composable
fun UsageLimitsScreen(onBack: () -> Unit) {
    val auth by AuthManager.state.collectAsState()
    val usage by AuthManager.usage.collectAsState()
    LaunchedEffect(auth) { runCatching { AuthManager.fetchUsage(false) } }
    SettingsPage(stringResource(Res.string.usage_title), onBack) {
        NokoSectionCard {
            val signedIn = auth as? AuthState.SignedIn
            if (signedIn == null) {
                Text(stringResource(Res.string.usage_sign_in))
            } else {
                Text(accountPlanLabel(usage?.tier ?: signedIn.user.tier), style = MaterialTheme.typography.titleMedium)
                usage?.let { u ->
                    Text(stringResource(Res.string.usage_used_of_limit, u.used.toString(), u.limit.toString()))
                    u.resetsAt?.let {
                        Text(stringResource(Res.string.usage_resets_at, Instant.ofEpochMilli(it).toString()))
                    }
                }
            }
        }
    }
}

@Composable
fun AccountScreen(onBack: () -> Unit, onMyCharacters: () -> Unit, onSecurity: () -> Unit, onUsageLimits: () -> Unit) {
    val scope = rememberCoroutineScope()
    val auth by AuthManager.state.collectAsState()
    val username by SettingsManager.accountUsername.collectAsState("")
    val user = (auth as? AuthState.SignedIn)?.user
    SettingsPage(stringResource(Res.string.account_screen_title), onBack) {
        if (user != null) {
            NokoSectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val name = user.nickname?.takeIf { it.isNotBlank() } ?: username
                    AccountAvatar(user.avatar_url, user.avatar_key, name, 64, 28.dp)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(name, style = MaterialTheme.typography.titleMedium)
                        Text(accountPlanLabel(user.tier), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        NokoSectionCard {
            SettingMenuItemRow(title = stringResource(Res.string.account_my_characters), onClick = onMyCharacters)
            SettingMenuItemRow(title = stringResource(Res.string.account_security), onClick = onSecurity)
            SettingMenuItemRow(title = stringResource(Res.string.account_usage), onClick = onUsageLimits)
            SettingMenuItemRow(
                title = stringResource(Res.string.account_sign_out),
                onClick = { scope.launch { AuthManager.signOut(); onBack() } },
            )
        }
    }
}

@Composable
fun SecurityScreen(onBack: () -> Unit, onLinkDevice: () -> Unit) {
    SettingsPage(stringResource(Res.string.account_security), onBack) {
        NokoSectionCard {
            SettingMenuItemRow(title = stringResource(Res.string.security_link_device), onClick = onLinkDevice)
        }
    }
}

/** Approves a new device with the code it shows. */
@Composable
fun DeviceLinkApproveScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    SettingsPage(stringResource(Res.string.device_link_title), onBack) {
        OutlinedTextField(
            code,
            { code = it; error = null },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.device_link_code)) },
            singleLine = true,
        )
        Button(onClick = {
            done = false
            error = null
            scope.launch {
                try {
                    AuthManager.approveDeviceLink(code.trim())
                    done = true
                } catch (e: Throwable) {
                    error = humanizeAuthException(e)
                }
            }
        }, enabled = code.isNotBlank()) { Text(stringResource(Res.string.device_link_approve)) }
        if (done) Text(stringResource(Res.string.device_link_approved), color = MaterialTheme.colorScheme.primary)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun MyCharactersScreen(onBack: () -> Unit, onOpenListing: (String) -> Unit) {
    val signInText = stringResource(Res.string.my_characters_sign_in)
    NokoScreenScaffold(title = stringResource(Res.string.account_my_characters), onBack = onBack) { pad ->
        ListingList(Modifier.padding(pad), key = Unit, load = {
            val access = AuthManager.ensureFreshAccess() ?: throw IllegalStateException(signInText)
            ExploreApi().myListings(access)
        }, onOpen = onOpenListing)
    }
}

/** Shows the characters found in a file and saves them with their portraits. */
@Composable
fun CharacterImportScreen(bytes: ByteArray, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val result by androidx.compose.runtime.produceState<CharacterCodec.ImportResult?>(null, bytes) {
        value = withContext(Dispatchers.Default) { CharacterCodec.import(bytes, "") }
    }
    SettingsPage(stringResource(Res.string.import_title), onDone) {
        when (val r = result) {
            null -> Unit
            is CharacterCodec.ImportResult.Success -> {
                Text(stringResource(Res.string.import_found, r.characters.size.toString()))
                r.characters.forEach { c ->
                    NokoSectionCard {
                        Text(c.name, style = MaterialTheme.typography.titleMedium)
                        if (c.description.isNotBlank()) Text(c.description, maxLines = 3)
                    }
                }
                Button(onClick = {
                    scope.launch {
                        r.characters.forEach { c ->
                            val id = Uuid.random().toString()
                            val avatar = c.avatarBytes.takeIf { it.isNotEmpty() }?.let {
                                AvatarStorage.saveBytes(it, id)
                            }
                            SettingsManager.saveEntry(PersonaEntry(
                                id = id,
                                type = PersonaType.CHARACTER,
                                name = c.name,
                                description = c.description,
                                personality = c.personality,
                                scenario = c.scenario,
                                greetingMessage = c.greetingMessage,
                                exampleDialogue = c.exampleDialogue,
                                alternateGreetings = c.alternateGreetings,
                                avatarFileName = avatar,
                                createdAt = Clock.System.now().toEpochMilliseconds(),
                            ))
                        }
                        onDone()
                    }
                }) { Text(stringResource(Res.string.import_button)) }
            }
            is CharacterCodec.ImportResult.Error -> Text(r.message, color = MaterialTheme.colorScheme.error)
            CharacterCodec.ImportResult.WrongPassphrase -> Text(
                stringResource(Res.string.explore_submit_import_unrecognized),
                color = MaterialTheme.colorScheme.error,
            )
        }
        OutlinedButton(onClick = onDone) { Text(stringResource(Res.string.common_cancel)) }
    }
}
