/*
 * Renders the appearance settings page: theme mode, dynamic color, AMOLED black, reduced motion,
 * vibration and app language. Each control reads its value from a SettingsManager flow collected
 * as Compose state. Each change is written back through a coroutine launched in the screen's
 * scope, so a control shows its new value only after the flow re-emits. Platform flags in
 * PlatformInfo decide whether the dynamic color, vibration and language rows appear. They also
 * decide whether language opens a system settings shortcut or an in-app dropdown.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SUPPORTED_LANGUAGES
import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_amoled
import chat.noko.shared.resources.settings_amoled_desc
import chat.noko.shared.resources.settings_amoled_desc_disabled
import chat.noko.shared.resources.settings_dynamic_color
import chat.noko.shared.resources.settings_dynamic_color_desc
import chat.noko.shared.resources.settings_language
import chat.noko.shared.resources.settings_language_desc
import chat.noko.shared.resources.settings_language_system
import chat.noko.shared.resources.settings_reduce_motion
import chat.noko.shared.resources.settings_reduce_motion_desc
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.shared.resources.settings_theme_dark
import chat.noko.shared.resources.settings_theme_light
import chat.noko.shared.resources.settings_theme_mode
import chat.noko.shared.resources.settings_theme_system
import chat.noko.shared.resources.settings_vibration
import chat.noko.shared.resources.settings_vibration_desc
import chat.noko.ui.components.NokoDropdown
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.NokoToggleButton
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.platform.rememberLanguageSettingsOpener
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.theme.resolveDarkTheme
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Stateless apart from the remembered dropdown flag; onBack is passed straight to the scaffold's
 * back action.
 */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    // One scope for all setting writes, tied to this composition, so a pending write is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val amoled by SettingsManager.amoledMode.collectAsState(initial = false)
    val dynamicColor by SettingsManager.dynamicColor.collectAsState(initial = false)
    // Theme mode and language are seeded from the current stored values instead of a constant, so
    // the first frame before the flow emits already shows the saved choice.
    val themeMode by SettingsManager.themeMode.collectAsState(initial = SettingsManager.currentThemeMode())
    val currentLanguage by SettingsManager.appLanguage.collectAsState(initial = SettingsManager.currentAppLanguage())
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)
    // Vibration defaults to on until the flow emits, unlike the other toggles, which start off.
    val vibration by SettingsManager.hapticsEnabled.collectAsState(initial = true)
    val openLanguageSettings = rememberLanguageSettingsOpener()

    NokoScreenScaffold(
        title = stringResource(Res.string.settings_section_appearance),
        onBack = onBack,
    ) { padding ->
        Column(
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Divider calls below sit inside each conditional block so that a hidden row never
            // leaves two dividers in a row or a trailing one.
            NokoSectionCard {
                // Theme mode as a connected button group
                val darkMode = resolveDarkTheme(themeMode)
                // The theme picker is a label over a three-way connected toggle group.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        stringResource(Res.string.settings_theme_mode),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The list order fixes both the button order and each button's index, which
                    // decides its position in the group.
                    val options = listOf(
                        ThemeMode.SYSTEM to stringResource(Res.string.settings_theme_system),
                        ThemeMode.LIGHT to stringResource(Res.string.settings_theme_light),
                        ThemeMode.DARK to stringResource(Res.string.settings_theme_dark),
                    )
                    // Each button takes weight 1f, so the three options split the row's width
                    // equally.
                    NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
                        options.forEachIndexed { index, (mode, label) ->
                            NokoToggleButton(
                                checked = themeMode == mode,
                                onCheckedChange = { enabled ->
                                    if (enabled && themeMode != mode) {
                                        haptics.tap()
                                        // The button's checked state comes from the collected
                                        // themeMode, not local state, so the highlight moves only
                                        // once the new mode is re-emitted.
                                        scope.launch { SettingsManager.setThemeMode(mode) }
                                    }
                                },
                                position = nokoButtonPositionForIndex(index, options.size),
                                label = label,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(label)
                            }
                        }
                    }
                }
                HorizontalDivider()

                // Where the platform lacks dynamic color, the row and its divider are both
                // skipped.
                if (PlatformInfo.supportsDynamicColor) {
                    SettingToggleRow(
                        title = stringResource(Res.string.settings_dynamic_color),
                        description = stringResource(Res.string.settings_dynamic_color_desc),
                        checked = dynamicColor,
                        onCheckedChange = { on ->
                            if (on) haptics.toggleOn() else haptics.toggleOff()
                            scope.launch { SettingsManager.setDynamicColor(on) }
                        },
                        icon = Icons.Rounded.Palette,
                    )
                    HorizontalDivider()
                }
                // The AMOLED row is enabled only when resolveDarkTheme reports dark for the
                // current mode. Its description switches to the disabled text otherwise, and the
                // stored amoled value is still shown.
                SettingToggleRow(
                    title = stringResource(Res.string.settings_amoled),
                    description = if (darkMode) stringResource(Res.string.settings_amoled_desc) else stringResource(Res.string.settings_amoled_desc_disabled),
                    checked = amoled,
                    onCheckedChange = { on ->
                        if (on) haptics.toggleOn() else haptics.toggleOff()
                        scope.launch { SettingsManager.setAmoledMode(on) }
                    },
                    enabled = darkMode,
                    icon = Icons.Rounded.Contrast,
                )
                HorizontalDivider()
                // Reduce motion plays the on or off haptic before launching the write, so the
                // feedback does not wait for storage.
                SettingToggleRow(
                    title = stringResource(Res.string.settings_reduce_motion),
                    description = stringResource(Res.string.settings_reduce_motion_desc),
                    checked = reduceMotion,
                    onCheckedChange = { on ->
                        if (on) haptics.toggleOn() else haptics.toggleOff()
                        scope.launch { SettingsManager.setReduceMotion(on) }
                    },
                    icon = Icons.Rounded.Animation,
                )
                if (PlatformInfo.supportsHaptics) {
                    HorizontalDivider()
                    // Unlike the other toggles, this row triggers no haptic itself; the haptics
                    // handle is passed along to setHapticsEnabled with the new value.
                    SettingToggleRow(
                        title = stringResource(Res.string.settings_vibration),
                        description = stringResource(Res.string.settings_vibration_desc),
                        checked = vibration,
                        onCheckedChange = { on ->
                            scope.launch { setHapticsEnabled(on, haptics) }
                        },
                        icon = Icons.Rounded.Vibration,
                    )
                }
                // Language: on Android a shortcut to the system language settings (when the
                // platform provides one); desktop and iOS get the in-app picker.
                if (!PlatformInfo.isDesktop && !PlatformInfo.isIos()) {
                    // If no opener is available, nothing is drawn for language on this path, not
                    // even the divider.
                    openLanguageSettings?.let { openSettings ->
                        HorizontalDivider()
                        // A tap plays a tap haptic and then calls the opener; nothing is written
                        // to SettingsManager here.
                        SettingMenuItemRow(
                            title = stringResource(Res.string.settings_language),
                            subtitle = stringResource(Res.string.settings_language_desc),
                            onClick = {
                                haptics.tap()
                                openSettings()
                            },
                            icon = Icons.Rounded.Language,
                        )
                    }
                } else {
                    HorizontalDivider()
                    // The in-app picker shows the current language in a field-styled surface and
                    // opens a dropdown of all choices.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            stringResource(Res.string.settings_language),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The open flag lives only in this composition, so the menu starts closed
                        // each time the screen is shown.
                        var menuOpen by remember { mutableStateOf(false) }
                        // "system" is always the first option, followed by one entry per supported
                        // language. Each entry pairs a tag with its endonym; with two supported
                        // languages the list has three entries.
                        val options = listOf("system" to stringResource(Res.string.settings_language_system)) +
                            SUPPORTED_LANGUAGES.map { it.tag to it.endonym }
                        // The field and the dropdown share this Box, so the menu is placed
                        // relative to the field.
                        Box(modifier = Modifier.fillMaxWidth()) {
                            Surface(
                                onClick = { haptics.tap(); menuOpen = true },
                                shape = nokoFieldShape,
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 14.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Current language, falling back to the first option ("system").
                                    Text(options.firstOrNull { it.first == currentLanguage }?.second ?: options.first().second, style = MaterialTheme.typography.bodyLarge)
                                    Icon(Icons.Filled.ArrowDropDown, null)
                                }
                            }
                            // Dismissing the menu without choosing only clears the flag and leaves
                            // the language unchanged.
                            NokoDropdown(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Each entry sends its tag, not its label, to setAppLanguage.
                                options.forEach { (tag, label) ->
                                    DropdownMenuItem(
                                        text = { Text(label) },
                                        onClick = {
                                            menuOpen = false
                                            haptics.tap()
                                            scope.launch { setAppLanguage(tag) }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
