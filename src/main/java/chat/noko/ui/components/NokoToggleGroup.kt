/*
 * Builds connected rows of toggle buttons on top of Material 3's ButtonGroup. A caller works out
 * each item's position from its index with nokoButtonPositionForIndex and adds NokoToggleButton
 * items inside NokoToggleButtonGroup's content lambda. The position picks the item's corner
 * shapes. Each item supplies both an in-row button and a dropdown menu entry. When the row runs
 * out of space, the group's overflow icon opens a menu where the same checked state and
 * onCheckedChange drive a check-marked entry.
 */
package chat.noko.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonColors
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Where a button sits in a connected row, which decides its corner shape. */
enum class NokoButtonPosition { Single, Leading, Middle, Trailing }

/**
 * Maps an item's [idx] within a toggle row of [total] buttons to its
 * [NokoButtonPosition] (connected-button shape corner).
 */
fun nokoButtonPositionForIndex(
    idx: Int,
    total: Int,
): NokoButtonPosition =
    when {
        // Checked before the index tests, so a one-item row gets Single rather than Leading. A
        // total of zero or less also yields Single.
        total <= 1 -> NokoButtonPosition.Single
        idx == 0 -> NokoButtonPosition.Leading
        // Example with total 3: idx 0 is Leading, idx 2 is Trailing and idx 1 falls through to
        // Middle. Any index outside 0 until total also lands on Middle.
        idx == total - 1 -> NokoButtonPosition.Trailing
        else -> NokoButtonPosition.Middle
    }

/**
 * Noko's wrapper over Material 3's [ButtonGroup]; [content] adds the
 * group's items.
 */
@Composable
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
fun NokoToggleButtonGroup(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
    content: ButtonGroupScope.() -> Unit,
) {
    // The overflow indicator is a toggle, so tapping it while the menu is open dismisses the menu
    // instead of reopening it.
    ButtonGroup(
        modifier = modifier,
        overflowIndicator = { menuState ->
            IconButton(onClick = {
                if (menuState.isShowing) menuState.dismiss() else menuState.show()
            }) {
                // This description is the accessibility label for the icon-only overflow button.
                Icon(Icons.Rounded.MoreVert, contentDescription = "More options")
            }
        },
        horizontalArrangement = horizontalArrangement,
        content = content,
    )
}

/**
 * One toggle button in a [NokoToggleButtonGroup]. When the group overflows,
 * it is shown as a menu item with [label] instead.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
fun ButtonGroupScope.NokoToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    position: NokoButtonPosition,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ToggleButtonDefaults.ContentPadding,
    colors: ToggleButtonColors? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // customItem registers two renderings of one item, and ButtonGroup chooses between them
    // depending on available space. The remembered interaction source is shared by animateWidth
    // and the ToggleButton, so width animation follows this button's own presses.
    customItem(
        buttonGroupContent = {
            val interactionSource = remember { MutableInteractionSource() }
            val shapes =
                when (position) {
                    // A lone button uses the standalone toggle shapes rather than any connected
                    // variant.
                    NokoButtonPosition.Single -> ToggleButtonDefaults.shapes()
                    NokoButtonPosition.Leading -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                    NokoButtonPosition.Middle -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                    NokoButtonPosition.Trailing -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                }
            ToggleButton(
                checked = checked,
                onCheckedChange = onCheckedChange,
                shapes = shapes,
                modifier = modifier.animateWidth(interactionSource),
                enabled = enabled,
                colors = colors ?: ToggleButtonDefaults.toggleButtonColors(),
                contentPadding = contentPadding,
                interactionSource = interactionSource,
                content = content,
            )
        },
        menuContent = { state ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    onCheckedChange(!checked)
                    state.dismiss()
                },
                trailingIcon = if (checked) {
                    { Icon(Icons.Rounded.Check, contentDescription = null) }
                } else {
                    // Unchecked entries get no trailing icon, so the check mark alone shows
                    // selection in the menu. Clicking an entry inverts checked and then closes the
                    // menu.
                    null
                },
                enabled = enabled,
            )
        },
    )
}
