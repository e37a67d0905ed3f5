/*
 * Draws the body of one persona row and wires its controls to state owned by the caller.
 * PersonaCardContent wraps the private composable in a ColumnScope lambda, so the caller can place
 * it as card content. In selection mode a checkbox replaces the avatar and toggles the entry id in
 * the shared SelectionModeState. A PERSONA entry also gets a delete button, which only writes the
 * entry into the shared deleteTarget state and removes nothing itself.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/**
 * Declared on ColumnScope so Modifier.weight is in scope, although the row below never uses a
 * ColumnScope member directly.
 */
@Composable
private fun ColumnScope.PersonaEntryContent(
    selection: SelectionModeState,
    isSelected: Boolean,
    entry: PersonaEntry,
    type: PersonaType,
    haptics: NokoHaptics,
    deleteTarget: MutableState<PersonaEntry?>
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (selection.isActive) {
            // The toggle lambda is remembered per selection and entry, so it stays the same across
            // recompositions until either changes. It ignores the new checked value and just
            // toggles the id, so the box shows the right state only if isSelected reflects the
            // same selection.
            Checkbox(
                checked = isSelected,
                onCheckedChange = remember(selection, entry) { { selection.toggle(entry.id) } }
            )
        } else {
            NokoAvatar(entry, Icons.Filled.Person, 48, false)
        }
        Spacer(modifier = Modifier.size(12.dp))
        // Weight 1 gives the text every bit of width left after the fixed 48 dp avatar or
        // checkbox, the 12 dp spacer and any delete button, which pushes that button to the end of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.name, style = MaterialTheme.typography.titleSmall)
            // Empty or whitespace-only descriptions are skipped, so the row then shows only the
            // name.
            if (entry.description.isNotBlank()) {
                Text(
                    entry.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
            }
        }
        // Entries of any other type get no delete control in this row.
        if (type == PersonaType.PERSONA) {
            IconButton(
                onClick =
                    remember(haptics, entry) {
                        {
                            // The warning haptic fires before the state change, and any handling
                            // of deleteTarget is left to whoever observes it.
                            haptics.warning()
                            deleteTarget.value = entry
                        }
                    }
            ) {
                Icon(Icons.Filled.DeleteOutline, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** The card body of one persona list row. */
internal fun PersonaCardContent(
    selection: SelectionModeState,
    isSelected: Boolean,
    entry: PersonaEntry,
    type: PersonaType,
    haptics: NokoHaptics,
    deleteTarget: MutableState<PersonaEntry?>,
): @Composable ColumnScope.() -> Unit = {
    PersonaEntryContent(selection, isSelected, entry, type, haptics, deleteTarget)
}
