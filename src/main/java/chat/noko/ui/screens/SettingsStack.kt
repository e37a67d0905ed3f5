/*
 * Pops settings routes from the top until only the root remains; an empty stack is left unchanged.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private fun popToRoot(stack: SnapshotStateList<SettingsRoute>) {
    while (stack.size > 1) stack.removeAt(stack.lastIndex)
}
