/*
 * Lays out every settings page the same way: the app scaffold with a title, back action and
 * optional top-bar actions, around a vertically scrolling column with 12 dp gaps. The caller's
 * content runs in ColumnScope, so the cards it emits stack in that column.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.ui.components.NokoScreenScaffold

/** A settings page: the scaffold and a scrolling column of cards. */
@Composable
internal fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. padding(pad) comes first so the column clears the scaffold's
    // bars. The scroll comes before the 16 dp padding, so that inner margin scrolls along with the
    // cards instead of staying fixed at the edges.
    NokoScreenScaffold(title = title, onBack = onBack, actions = actions) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
