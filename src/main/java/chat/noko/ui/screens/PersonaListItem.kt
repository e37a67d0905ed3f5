/*
 * Renders one row of the persona list as a card whose color reflects the entry's selection state.
 * Tap and long-press handlers are built as action objects and remembered per entry. The card body
 * gets the same selection, haptics and delete-target state so it can act on the entry itself.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/**
 * Holds the list and the shared callbacks and state once, so each lazy row needs only its index.
 */
internal class PersonaListItem(
    private val items: List<PersonaEntry>,
    private val selection: SelectionModeState,
    private val haptics: NokoHaptics,
    private val onEdit: (PersonaEntry) -> Unit,
    private val type: PersonaType,
    private val deleteTarget: MutableState<PersonaEntry?>,
) { @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, since it is read directly.
        val entry = items[index]
        val isSelected = selection.isSelected(entry.id)
        // The remember keys cover every captured argument, so a new action is built only when one
        // changes, such as a different entry at this index.
        val onLongClick = remember(haptics, selection, entry) {
            PersonaLongPressAction(haptics, selection, entry)
        }
        val onClick = remember(selection, entry, onEdit, haptics) {
            PersonaClickAction(selection, entry, haptics, onEdit)
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick,
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                },
            ),
            content = PersonaCardContent(selection, isSelected, entry, type, haptics, deleteTarget),
        )
    }
}
