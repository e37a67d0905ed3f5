/*
 * Debug settings page with a single button that opens Explore through onOpenExplore. Its title is
 * a fixed literal rather than a string resource.
 */
package chat.noko.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.treatments_open_explore
import org.jetbrains.compose.resources.stringResource

/** Debug page. */
@Composable
fun TreatmentsScreen(onBack: () -> Unit, onOpenExplore: () -> Unit) {
    SettingsPage("Treatments", onBack) {
        // The button sits directly in the page column, not inside a section card.
        Button(onClick = onOpenExplore) { Text(stringResource(Res.string.treatments_open_explore)) }
    }
}
