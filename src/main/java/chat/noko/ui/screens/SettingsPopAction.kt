/*
 * Wraps popping the settings route stack as a no-argument callback.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private class SettingsPopAction(private val stack: SnapshotStateList<SettingsRoute>) : () -> Unit { override fun invoke() = pop(stack) }
