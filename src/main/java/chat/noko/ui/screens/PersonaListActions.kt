package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.SelectionModeState

/** A long press starts, or adds to, the selection. */
internal class PersonaLongPressAction(
    private val haptics: NokoHaptics,
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
) : () -> Unit {
    override fun invoke() {
        haptics.longPress()
        selection.toggle(entry.id)
    }
}

/** A click toggles the entry while selecting, and opens its editor otherwise. */
internal class PersonaClickAction(
    private val selection: SelectionModeState,
    private val entry: PersonaEntry,
    private val haptics: NokoHaptics,
    private val onEdit: (PersonaEntry) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selection.isActive) {
            selection.toggle(entry.id)
        } else {
            haptics.tap()
            onEdit(entry)
        }
    }
}
