/*
 * Lists the persona entries of one PersonaType, with a selection mode for bulk delete and top-bar
 * actions to import a file or create an entry. Entries are filtered from
 * SettingsManager.allEntries. Row rendering is delegated to PersonaListItem, which receives the
 * same selection state and deleteTarget holder as this screen. A non-null deleteTarget shows a
 * confirmation dialog for deleting one entry, while the bulk delete in selection mode runs without
 * one.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_delete
import chat.noko.shared.resources.persona_delete_confirm
import chat.noko.shared.resources.persona_list_add
import chat.noko.shared.resources.persona_list_import
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.SelectionModeState
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Passing null for onOpenImporter hides the import button; otherwise it receives the picked file's
 * bytes.
 */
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
    // The filter reruns on each recomposition, so the list follows allEntries as entries are added
    // or removed.
    val entries = all.filter { it.type == type }
    // The selection survives recomposition but is lost when the screen leaves composition.
    val selection = remember { SelectionModeState() }
    val deleteTarget = remember { mutableStateOf<PersonaEntry?>(null) }
    // The item is rebuilt only when entries, selection, haptics or type change. onEdit is not a
    // key, so the item keeps the onEditPersona it was built with until one of those keys changes.
    val listItem = remember(entries, selection, haptics, type) {
        PersonaListItem(entries, selection, haptics, onEdit = { onEditPersona(it.id) }, type, deleteTarget)
    }
    // While selecting, system back only clears the selection instead of leaving the screen.
    PaneBackHandler(enabled = selection.isActive) { selection.clear() }
    val title = stringResource(
        if (type == PersonaType.CHARACTER) {
            Res.string.persona_list_title_characters
        } else {
            Res.string.persona_list_title_personas
        },
    )
    // The top-bar back follows the same rule as PaneBackHandler: first exit selection mode, then
    // leave.
    NokoScreenScaffold(
        title = title,
        onBack = { if (selection.isActive) selection.clear() else onBack() },
        actions = {
            if (selection.isActive) {
                // Targets are taken from the visible entries before the selection is cleared,
                // because clearing first would leave nothing selected. Deletion then runs without
                // a confirmation dialog.
                IconButton(onClick = {
                    val targets = entries.filter { selection.isSelected(it.id) }
                    selection.clear()
                    scope.launch { deletePersonaEntries(targets, type) }
                }) { Icon(Icons.Rounded.Delete, stringResource(Res.string.common_delete)) }
            } else {
                if (onOpenImporter != null) {
                    // The picker accepts png, json and nokc files. If nothing is picked or the
                    // result carries no data, the importer is not called.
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
            // Keying rows by entry id keeps each row's state with its entry when items are removed
            // or reordered.
            items(count = entries.size, key = { entries[it].id }) { index -> with(listItem) { Content(index) } }
        }
    }
    // Single-entry delete: the dialog shows while deleteTarget holds an entry. Confirm, cancel and
    // dismissal all reset it to null, and only confirm launches deletePersonaData.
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
