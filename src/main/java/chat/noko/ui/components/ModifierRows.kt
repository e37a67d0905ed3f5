/*
 * Provides the screens and pure helpers for reply modifiers. The ModifierRules extensions build
 * new immutable rules from a three-way choice per modifier id. ModifierRulesEditor draws one
 * ModifierConstraintRow per catalog entry and sends each new rules value up through onRulesChange
 * instead of holding state. ModifierRulesSummary reads the same rules for a read-only view, and
 * modifierTitle and modifierValueLabel map known ids and values to localized strings, falling back
 * to the raw text. AiModifiersCard works differently: it reads and writes SettingsManager flows
 * directly, lays active-chat values over the global ones, and locks two rows while a chat is
 * active.
 */
package chat.noko.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.model.MODIFIER_CATALOG
import chat.noko.model.ModifierConstraint
import chat.noko.model.ModifierDescriptor
import chat.noko.model.ModifierKind
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_mid_chat_hint
import chat.noko.shared.resources.ai_settings_modifier_auto_format
import chat.noko.shared.resources.ai_settings_modifier_auto_format_desc
import chat.noko.shared.resources.ai_settings_modifier_internal_thoughts
import chat.noko.shared.resources.ai_settings_modifier_internal_thoughts_desc
import chat.noko.shared.resources.ai_settings_modifier_reply_length
import chat.noko.shared.resources.ai_settings_modifier_reply_length_desc
import chat.noko.shared.resources.ai_settings_reply_length_auto
import chat.noko.shared.resources.ai_settings_reply_length_long
import chat.noko.shared.resources.ai_settings_reply_length_long_warning
import chat.noko.shared.resources.ai_settings_reply_length_short
import chat.noko.shared.resources.ai_settings_section_modifiers
import chat.noko.shared.resources.explore_submit_modifier_required_value
import chat.noko.shared.resources.explore_submit_modifier_state_any
import chat.noko.shared.resources.explore_submit_modifier_state_blocked
import chat.noko.shared.resources.explore_submit_modifier_state_required
import chat.noko.shared.resources.explore_submit_modifiers_desc
import chat.noko.shared.resources.explore_submit_modifiers_title
import chat.noko.shared.resources.explore_submit_review_no_rules
import chat.noko.ui.platform.rememberNokoHaptics

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * The saver below encodes and decodes through this instance, so changing its configuration changes
 * the format of saved strings that restore must still be able to parse.
 */
private val modifierRulesJson = nokoJson

/**
 * Round-trips rules through a JSON string for saved state. A saved string that no longer matches
 * ModifierRules makes decodeFromString throw during restore.
 */
val modifierRulesSaver: Saver<ModifierRules, String> = Saver(
    save = { modifierRulesJson.encodeToString(ModifierRules.serializer(), it) },
    restore = { modifierRulesJson.decodeFromString(ModifierRules.serializer(), it) }
)

/**
 * Required is checked before blocked, so an id found in both lists reports REQUIRED. Any id in
 * neither list is ANY, including ids that are not in the catalog.
 */
fun ModifierRules.stateFor(id: String): ModifierConstraintState = when {
    required.any { it.id == id } -> ModifierConstraintState.REQUIRED
    blocked.contains(id) -> ModifierConstraintState.BLOCKED
    else -> ModifierConstraintState.ANY
}

/**
 * First strips the id from both lists, so one id is never both required and blocked and never
 * listed twice. It then re-adds the id only to the chosen list. REQUIRED seeds the value with the
 * descriptor's first value, or null if there are no values. For example, values
 * ["short","auto","long"] give value "short". Choosing REQUIRED again resets any earlier value,
 * and the new entry goes to the end of the list, so the summary follows the order of selection.
 */
fun ModifierRules.withState(descriptor: ModifierDescriptor, state: ModifierConstraintState): ModifierRules {
    val cleared = copy(
        required = required.filterNot { it.id == descriptor.id },
        blocked = blocked - descriptor.id
    )
    return when (state) {
        ModifierConstraintState.ANY -> cleared
        ModifierConstraintState.REQUIRED -> cleared.copy(
            required = cleared.required + ModifierConstraint(
                id = descriptor.id,
                value = descriptor.values.firstOrNull()
            )
        )
        ModifierConstraintState.BLOCKED -> cleared.copy(blocked = cleared.blocked + descriptor.id)
    }
}

/**
 * Changes only entries that are already required, and every entry with that id. If the id is ANY
 * or BLOCKED, the rules come back unchanged, so a value cannot be attached to a modifier that is
 * not required.
 */
fun ModifierRules.withRequiredValue(id: String, value: String): ModifierRules = copy(
    required = required.map { if (it.id == id) it.copy(value = value) else it }
)

/**
 * Holds no state. Each tap builds new rules from the current rules parameter, plays a haptic tap,
 * and passes them to onRulesChange. Nothing on screen moves until the caller passes the new rules
 * back in.
 */
@Composable
fun ModifierRulesEditor(
    rules: ModifierRules,
    onRulesChange: (ModifierRules) -> Unit
) {
    val haptics = rememberNokoHaptics()
    Text(stringResource(Res.string.explore_submit_modifiers_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    NokoSectionCard {
        // Draws rows in catalog order, with a divider between rows but none before the first.
        // Rules for ids that are not in the catalog stay in the rules but get no row here.
        MODIFIER_CATALOG.forEachIndexed { index, descriptor ->
            if (index > 0) HorizontalDivider()
            // requiredValue is null both when the modifier is not required and when it is required
            // with no value, so in either case no value button is checked.
            ModifierConstraintRow(
                descriptor = descriptor,
                state = rules.stateFor(descriptor.id),
                onStateChange = {
                    haptics.tap()
                    onRulesChange(rules.withState(descriptor, it))
                },
                requiredValue = rules.required.firstOrNull { it.id == descriptor.id }?.value,
                onRequiredValueChange = {
                    haptics.tap()
                    onRulesChange(rules.withRequiredValue(descriptor.id, it))
                }
            )
        }
    }
}

/**
 * Lists required entries first in the primary color, with a value label only when the value is
 * non-null. Blocked ids follow in the error color, with no value. The no-rules text appears only
 * when both lists are empty.
 */
@Composable
fun ModifierRulesSummary(rules: ModifierRules) {
    NokoSectionCard {
        Text(stringResource(Res.string.explore_submit_modifiers_title), style = MaterialTheme.typography.titleMedium)
        if (rules.required.isEmpty() && rules.blocked.isEmpty()) {
            Text(stringResource(Res.string.explore_submit_review_no_rules), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            rules.required.forEach { rule ->
                RuleSummaryRow(
                    title = modifierTitle(rule.id),
                    stateLabel = stringResource(Res.string.explore_submit_modifier_state_required),
                    valueLabel = rule.value?.let { modifierValueLabel(rule.id, it) },
                    color = MaterialTheme.colorScheme.primary
                )
            }
            rules.blocked.forEach { id ->
                RuleSummaryRow(
                    title = modifierTitle(id),
                    stateLabel = stringResource(Res.string.explore_submit_modifier_state_blocked),
                    valueLabel = null,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * The title's weight takes the remaining width, so the state label stays at its natural width on
 * the right. For example, it shows "Required · Short" when a value label is given.
 */
@Composable
fun RuleSummaryRow(
    title: String,
    stateLabel: String,
    valueLabel: String?,
    color: Color
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            text = if (valueLabel != null) "$stateLabel · $valueLabel" else stateLabel,
            color = color,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Only the three known ids get localized titles. Any other id is shown as its raw string, so
 * unknown modifiers still get a label.
 */
@Composable
fun modifierTitle(id: String): String = when (id) {
    "auto_format" -> stringResource(Res.string.ai_settings_modifier_auto_format)
    "reply_length" -> stringResource(Res.string.ai_settings_modifier_reply_length)
    "internal_thoughts" -> stringResource(Res.string.ai_settings_modifier_internal_thoughts)
    else -> id
}

/**
 * Unknown ids get an empty string, which ModifierConstraintRow still draws as an empty Text.
 */
@Composable
fun modifierDescription(id: String): String = when (id) {
    "auto_format" -> stringResource(Res.string.ai_settings_modifier_auto_format_desc)
    "reply_length" -> stringResource(Res.string.ai_settings_modifier_reply_length_desc)
    "internal_thoughts" -> stringResource(Res.string.ai_settings_modifier_internal_thoughts_desc)
    else -> ""
}

/**
 * Localizes only the reply_length values short, auto and long. Any other pair returns the value
 * unchanged; for example, ("reply_length", "medium") gives "medium".
 */
@Composable
fun modifierValueLabel(id: String, value: String): String = when {
    id == "reply_length" && value == "short" -> stringResource(Res.string.ai_settings_reply_length_short)
    id == "reply_length" && value == "auto" -> stringResource(Res.string.ai_settings_reply_length_auto)
    id == "reply_length" && value == "long" -> stringResource(Res.string.ai_settings_reply_length_long)
    else -> value
}

/**
 * A fixed three-way selector. A selected value outside short, auto and long leaves no button
 * checked.
 */
@Composable
fun ReplyLengthRow(
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    // An alpha of 0.38 dims both text colors when the row is disabled; the buttons receive enabled
    // separately.
    val labelColor = if (enabled) {
        MaterialTheme.colorScheme.onSurface
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    }
    val supportColor = if (enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(Res.string.ai_settings_modifier_reply_length), color = labelColor)
        Text(
            stringResource(Res.string.ai_settings_modifier_reply_length_desc),
            color = supportColor,
            style = MaterialTheme.typography.bodySmall
        )
        // labels[index] pairs with values[index], so both lists must keep the same order and
        // length.
        val values = listOf("short", "auto", "long")
        val labels = values.map { modifierValueLabel("reply_length", it) }
        NokoToggleButtonGroup(
            modifier = Modifier.fillMaxWidth()
        ) {
            values.forEachIndexed { index, value ->
                val label = labels[index]
                // Unchecking is ignored, so tapping the selected button keeps it selected; the
                // value changes only when another button is picked.
                NokoToggleButton(
                    checked = value == selected,
                    onCheckedChange = { checked -> if (checked) onSelect(value) },
                    position = nokoButtonPositionForIndex(index, values.size),
                    modifier = Modifier.weight(1f),
                    label = label,
                    enabled = enabled
                ) {
                    Text(label, maxLines = 1)
                }
            }
        }
        // The warning follows selected alone, so it also shows while the row is disabled.
        if (selected == "long") {
            Text(
                stringResource(Res.string.ai_settings_reply_length_long_warning),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Unlike ReplyLengthRow, this row has no enabled flag. requiredValue is matched to a value button
 * by equality.
 */
@Composable
fun ModifierConstraintRow(
    descriptor: ModifierDescriptor,
    state: ModifierConstraintState,
    onStateChange: (ModifierConstraintState) -> Unit,
    requiredValue: String? = null,
    onRequiredValueChange: (String) -> Unit = {}
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(modifierTitle(descriptor.id))
        Text(modifierDescription(descriptor.id), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        val items = listOf(
            ModifierConstraintState.ANY to stringResource(Res.string.explore_submit_modifier_state_any),
            ModifierConstraintState.REQUIRED to stringResource(Res.string.explore_submit_modifier_state_required),
            ModifierConstraintState.BLOCKED to stringResource(Res.string.explore_submit_modifier_state_blocked)
        )
        NokoToggleButtonGroup(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Position comes from the index and the item count, so the first and last buttons get
            // their end positions.
            items.forEachIndexed { index, item ->
                val (value, label) = item
                // Ignoring uncheck keeps exactly one state selected at all times.
                NokoToggleButton(
                    checked = value == state,
                    onCheckedChange = { checked -> if (checked) onStateChange(value) },
                    position = nokoButtonPositionForIndex(index, items.size),
                    modifier = Modifier.weight(1f),
                    label = label
                ) {
                    Text(label, maxLines = 1)
                }
            }
        }
        // Only CHOICE modifiers that are REQUIRED show a value picker; other kinds never do, even
        // when required.
        AnimatedVisibility(visible = descriptor.kind == ModifierKind.CHOICE && state == ModifierConstraintState.REQUIRED) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(Res.string.explore_submit_modifier_required_value),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Labels and buttons both come from descriptor.values in the same order. An empty
                // values list gives an empty group.
                val labels = descriptor.values.map { modifierValueLabel(descriptor.id, it) }
                NokoToggleButtonGroup(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    descriptor.values.forEachIndexed { index, value ->
                        val label = labels[index]
                        NokoToggleButton(
                            checked = value == requiredValue,
                            onCheckedChange = { checked -> if (checked) onRequiredValueChange(value) },
                            position = nokoButtonPositionForIndex(index, descriptor.values.size),
                            modifier = Modifier.weight(1f),
                            label = label
                        ) {
                            Text(label, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bound to SettingsManager rather than parameters. Writes run in the composition's coroutine
 * scope, which is cancelled when the card leaves composition, so a pending write can be dropped.
 */
@Composable
fun AiModifiersCard(
    modifier: Modifier = Modifier,
    showTitle: Boolean = true
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // These initial values show until the flows first emit.
    val liveInternalThoughts by SettingsManager.internalThoughts.collectAsState(initial = false)
    val liveReplyLength by SettingsManager.replyLength.collectAsState(initial = "auto")
    val midChatActive by SettingsManager.midChatActive.collectAsState()
    val midChatInternalThoughts by SettingsManager.activeChatInternalThoughts.collectAsState()
    val midChatReplyLength by SettingsManager.activeChatReplyLength.collectAsState()
    // While a chat is active, its own values win over the global settings when set
    val internalThoughts = if (midChatActive) (midChatInternalThoughts ?: liveInternalThoughts) else liveInternalThoughts
    // For example, with a chat active, no chat override, and a global value of "long", the row
    // shows "long". With a chat override of "short", it shows "short".
    val replyLength = if (midChatActive) (midChatReplyLength ?: liveReplyLength) else liveReplyLength
    val trimEmojis by SettingsManager.nokoPolkitTrimEmojis.collectAsState(initial = true)
    val structureActions by SettingsManager.nokoPolkitStructureActions.collectAsState(initial = true)
    // The toggle shows on only when both settings are true, so turning either one off elsewhere
    // shows it as off. A tap writes a single flag through setAutoFormat.
    val autoFormat = trimEmojis && structureActions

    NokoSectionCard(modifier = modifier) {
        if (showTitle) {
            Text(stringResource(Res.string.ai_settings_section_modifiers), style = MaterialTheme.typography.titleMedium)
        }
        // While a chat is active, this row is disabled and may display the chat's override. Its
        // writes always go to the global setting through setInternalThoughts.
        SettingToggleRow(
            title = stringResource(Res.string.ai_settings_modifier_internal_thoughts),
            description = stringResource(Res.string.ai_settings_modifier_internal_thoughts_desc),
            checked = internalThoughts,
            onCheckedChange = { checked ->
                if (checked) haptics.toggleOn() else haptics.toggleOff()
                scope.launch { SettingsManager.setInternalThoughts(checked) }
            },
            enabled = !midChatActive
        )
        // Appears only while a chat is active, directly under the disabled toggle.
        if (midChatActive) {
            Text(
                stringResource(Res.string.ai_settings_mid_chat_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider()
        // Uses the same midChatActive lock as the internal thoughts toggle, and shows the chat
        // override when one is set.
        ReplyLengthRow(
            selected = replyLength,
            enabled = !midChatActive,
            onSelect = { value ->
                haptics.tap()
                scope.launch { SettingsManager.setReplyLength(value) }
            }
        )
        HorizontalDivider()
        // Unlike the two rows above, this toggle is not tied to midChatActive, and it reads only
        // global settings.
        SettingToggleRow(
            title = stringResource(Res.string.ai_settings_modifier_auto_format),
            description = stringResource(Res.string.ai_settings_modifier_auto_format_desc),
            checked = autoFormat,
            onCheckedChange = { checked ->
                if (checked) haptics.toggleOn() else haptics.toggleOff()
                scope.launch { SettingsManager.setAutoFormat(checked) }
            }
        )
    }
}
