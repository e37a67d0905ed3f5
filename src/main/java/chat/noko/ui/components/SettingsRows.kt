/*
 * Shared Compose pieces that settings pages are built from: a full-width card holding stacked
 * rows, switch and menu rows, a dropdown, a centered spinner, a links row and a swipe-back hook
 * that does nothing. None of them keeps state of its own. The caller owns every value shown
 * (checked, selected, expanded) and gets user actions back through callbacks. The links row builds
 * its addresses from the API base in NokoConfig.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import chat.noko.core.platform.NokoConfig

/**
 * The caller's modifier comes first, and fillMaxWidth is added after it, so the card always spans
 * the width it is given.
 */
@Composable
fun NokoSectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Children get 16dp of inner padding and a 12dp gap between each pair, so rows need no
        // spacing of their own.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * Plain styled text with no padding; space around it comes from its parent, such as the card's
 * 12dp gaps.
 */
@Composable
fun SectionHeaderRow(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium)
}

/** A titled switch row; when disabled it is dimmed and does not react. */
@Composable
fun SettingToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // 0.38f is applied to the icon and both texts; the Switch dims itself through its own enabled
    // flag.
    val alpha = if (enabled) 1f else 0.38f
    // A tap anywhere on the row sends the inverse of checked to the same callback the Switch uses,
    // so checked=true gives onCheckedChange(false), and the caller must store the new value for
    // the row to change.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled) { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, its 16dp spacer is dropped too, so the text starts at the row's edge.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha))
            Spacer(Modifier.width(16.dp))
        }
        // The weight takes all leftover width, which pushes the Switch to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
            )
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** A row that opens a page; [selected] marks the page shown beside the list. */
@Composable
fun SettingMenuItemRow(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    selected: Boolean = false,
) {
    // The leading icon and the trailing arrow share this tint, so both turn primary when selected.
    val tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // Padding comes after clickable, so the 4dp above and below stays inside the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = tint)
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            // A null subtitle leaves out the second line entirely, so the row gets shorter.
            if (subtitle != null) Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The auto-mirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = tint)
    }
}

/**
 * This passes straight through to DropdownMenu, so the caller must set expanded to false itself in
 * onDismissRequest.
 */
@Composable
fun NokoDropdown(expanded: Boolean, onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, content = content)

@Composable
fun NokoLoadingBox() {
    // The box fills all the space it is given and centers the spinner in it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

fun Modifier.nokoContentFrame(): Modifier = this.fillMaxSize()

/** Links to the server's privacy policy and terms. */
@Composable
fun LegalLinksRow() {
    // The handler is read here during composition, because the onClick lambdas are not composable
    // and cannot read it.
    val uriHandler = LocalUriHandler.current
    // With no browser to hand the page to, a click does nothing instead of closing the window.
    Row {
        // Each address is the NokoConfig API base followed by /privacy or /terms.
        TextButton(
            onClick = { runCatching { uriHandler.openUri("${NokoConfig.apiBaseUrl}/privacy") } },
        ) { Text("Privacy Policy") }
        TextButton(
            onClick = { runCatching { uriHandler.openUri("${NokoConfig.apiBaseUrl}/terms") } },
        ) { Text("Terms of Service") }
    }
}

/** A desktop has no edge swipe; back comes from the Esc key through BackHandler. */
@Composable
fun RegisterSwipeBack(enabled: Boolean, onBack: () -> Unit) = Unit
