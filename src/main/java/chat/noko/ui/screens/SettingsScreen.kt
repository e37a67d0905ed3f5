/*
 * Builds the settings hub: an account card, two section cards of navigation rows, and a footer
 * with the build version, legal links and credits. Each row plays a tap haptic and hands a fixed
 * route string to the caller's onNavigate callback. A row is marked selected when activeRoute
 * equals that same string, so the caller owns both navigation and highlighting. Some rows appear
 * only for certain platform capability flags or in debug builds. The account card combines the
 * auth state flow with a stored username to choose a display name and to decide whether the card
 * opens the account route.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_account_nickname_unset
import chat.noko.shared.resources.settings_account_plan
import chat.noko.shared.resources.settings_appearance_desc
import chat.noko.shared.resources.settings_characters
import chat.noko.shared.resources.settings_characters_desc
import chat.noko.shared.resources.settings_credits
import chat.noko.shared.resources.settings_easter_egg
import chat.noko.shared.resources.settings_models
import chat.noko.shared.resources.settings_models_desc
import chat.noko.shared.resources.settings_noko_labs
import chat.noko.shared.resources.settings_noko_labs_desc
import chat.noko.shared.resources.settings_noko_polkit
import chat.noko.shared.resources.settings_noko_polkit_desc
import chat.noko.shared.resources.settings_personas
import chat.noko.shared.resources.settings_personas_desc
import chat.noko.shared.resources.settings_section_account
import chat.noko.shared.resources.settings_section_advanced
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.shared.resources.settings_section_customization
import chat.noko.shared.resources.settings_version
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.LegalLinksRow
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.nokoContentFrame
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.accountPlanLabel

import org.jetbrains.compose.resources.stringResource

/**
 * Stateless apart from the footer's tap counter. Pass activeRoute when settings are shown next to
 * a detail pane so the matching row is highlighted. With the default null, nothing is highlighted,
 * because no route literal here equals null.
 */
@Composable
fun SettingsScreen(onNavigate: (String) -> Unit, activeRoute: String? = null) {
    val scope = rememberCoroutineScope()
    // One haptics handle shared by every row's click handler below. AccountCard obtains its own
    // handle.
    val haptics = rememberNokoHaptics()
    // The top bar slot is empty, so the Scaffold padding only carries system insets. The outer
    // padding is applied before the scroll modifier and the inner 16.dp after it, so the inner
    // padding scrolls with the content.
    Scaffold(topBar = {}) { padding ->
        Column(
            modifier = Modifier.padding(padding).nokoContentFrame().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The account card is highlighted only for the exact route "account", which is also
            // the route it navigates to.
            AccountCard(onNavigate, selected = activeRoute == "account")

            NokoSectionCard {
                SectionHeaderRow(title = stringResource(Res.string.settings_section_customization))
                // The route strings here must match the caller's navigation graph exactly. The
                // same literal drives both onNavigate and the selected check, so changing one
                // without the other breaks highlighting.
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_personas),
                    subtitle = stringResource(Res.string.settings_personas_desc),
                    onClick = {
                        haptics.tap()
                        onNavigate("personas/PERSONA")
                    },
                    icon = Icons.Rounded.Person,
                    selected = activeRoute == "personas/PERSONA",
                )
                // Dividers are placed only between rows, never after the last row of a card.
                HorizontalDivider()
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_characters),
                    subtitle = stringResource(Res.string.settings_characters_desc),
                    onClick = {
                        haptics.tap()
                        onNavigate("personas/CHARACTER")
                    },
                    icon = Icons.Rounded.Face,
                    selected = activeRoute == "personas/CHARACTER",
                )
            }

            NokoSectionCard {
                SectionHeaderRow(title = stringResource(Res.string.settings_section_advanced))
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_models),
                    subtitle = stringResource(Res.string.settings_models_desc),
                    onClick = {
                        haptics.tap()
                        onNavigate("models")
                    },
                    icon = Icons.Rounded.Memory,
                    selected = activeRoute == "models",
                )
                // This divider is always emitted, so Appearance is separated from whichever row
                // follows, Polkit or Labs.
                HorizontalDivider()
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_section_appearance),
                    subtitle = stringResource(Res.string.settings_appearance_desc),
                    onClick = {
                        haptics.tap()
                        onNavigate("appearance")
                    },
                    icon = Icons.Rounded.Palette,
                    selected = activeRoute == "appearance",
                )
                HorizontalDivider()

                // NokoPolkit (privacy/security). Shown only when the platform
                // supports at least one of the privacy features it gates.
                val hasPrivacyFeatures = PlatformInfo.supportsBiometric ||
                    PlatformInfo.supportsScreenSecurity ||
                    PlatformInfo.supportsIncognitoKeyboard ||
                    PlatformInfo.supportsClipboardClear ||
                    PlatformInfo.supportsHideFromRecents

                // If all five flags are false, the row and its trailing divider are both skipped.
                // Labs then sits directly under Appearance's divider, with no doubled line.
                if (hasPrivacyFeatures) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.settings_noko_polkit),
                        subtitle = stringResource(Res.string.settings_noko_polkit_desc),
                        onClick = {
                            haptics.tap()
                            onNavigate("noko_polkit")
                        },
                        icon = Icons.Rounded.Lock,
                        selected = activeRoute == "noko_polkit",
                    )
                    // This divider belongs to the Polkit row, so it disappears together with that
                    // row.
                    HorizontalDivider()
                }

                // Labs is always shown and is the last row in release builds, hence no divider
                // after it.
                SettingMenuItemRow(
                    title = stringResource(Res.string.settings_noko_labs),
                    subtitle = stringResource(Res.string.settings_noko_labs_desc),
                    onClick = {
                        haptics.tap()
                        onNavigate("noko_labs")
                    },
                    icon = Icons.Rounded.Science,
                    selected = activeRoute == "noko_labs",
                )

                // The divider comes first inside the branch, so release builds end the card on
                // Labs without a trailing divider. The title and subtitle are literal text rather
                // than resources, since the row exists only in debug builds.
                if (NokoConfig.isDebug()) {
                    HorizontalDivider()
                    SettingMenuItemRow(
                        title = "Treatments",
                        subtitle = "Trigger update dialog, sunset, and other test states",
                        onClick = {
                            haptics.tap()
                            onNavigate("treatments")
                        },
                        icon = Icons.Rounded.BugReport,
                        selected = activeRoute == "treatments",
                    )
                }
            }

            // The easter-egg state is declared inside this Column, so it resets whenever this
            // block leaves composition. Plain remember does not keep it across that.
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Seven taps on the version line reveal the easter-egg line.
                var versionTaps by remember { mutableStateOf(0) }
                // Once true, it stays true for the life of this composition and stops further
                // counting.
                var eggShown by remember { mutableStateOf(false) }
                // Build tag: release/debug plus the build's platform name.
                val buildTag = "OS" + (if (NokoConfig.isDebug()) "DBG" else "REL") + "-" +
                    PlatformInfo.name
                // The version resource takes three arguments in order: buildTag, versionName and
                // gitSha. A debug build yields a tag of "OSDBG-" followed by PlatformInfo.name.
                Text(
                    text = stringResource(Res.string.settings_version, buildTag, NokoConfig.versionName, NokoConfig.gitSha),
                    modifier = Modifier.clickable {
                        // Taps after the reveal are ignored, so the counter stops at 7 and the
                        // confirm haptic plays exactly once.
                        if (!eggShown) {
                            versionTaps++
                            if (versionTaps >= 7) {
                                eggShown = true
                                // The 7th tap gives this distinct confirm haptic instead of the
                                // tap haptic used by the menu rows.
                                haptics.confirm()
                            }
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This line appears right under the version text, pushing the legal links and
                // credits down.
                if (eggShown) {
                    Text(
                        text = stringResource(Res.string.settings_easter_egg),
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                LegalLinksRow()
                Text(
                    text = stringResource(Res.string.settings_credits),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the current account and lets a signed-in user open the "account" route. When signed out,
 * the card is display only: no click target and no arrow.
 */
@Composable
private fun AccountCard(onNavigate: (String) -> Unit, selected: Boolean = false) {
    val haptics = rememberNokoHaptics()
    // The initial value "" is used until the username flow emits, so the name can briefly fall
    // through to the fallbacks below.
    val storedUsername by SettingsManager.accountUsername.collectAsState("")
    val authState by AuthManager.state.collectAsState()
    // Null for every auth state other than SignedIn. The user-dependent values below key off this.
    val signedIn = authState as? AuthState.SignedIn
    val noNick = stringResource(Res.string.settings_account_nickname_unset)
    // Precedence runs from a non-blank server nickname, to a non-blank stored username, to the
    // "nickname unset" string when signed in, to "NokoTestAccount" when signed out. For example,
    // signed in with nickname "  " and stored username "" gives noNick; signed out with stored
    // username "abc" gives "abc".
    val acctName = signedIn?.user?.nickname?.takeIf { it.isNotBlank() }
        ?: storedUsername.ifBlank { if (signedIn != null) noNick else "NokoTestAccount" }
    // Null when signed out; accountPlanLabel receives that null as is.
    val tier = signedIn?.user?.tier
    val planLabel = accountPlanLabel(tier)

    NokoSectionCard {
        // Color.Unspecified lets the text use the inherited color, so the title is tinted only
        // when selected.
        Text(
            stringResource(Res.string.settings_section_account),
            style = MaterialTheme.typography.titleMedium,
            color = if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
        )
        // The click modifier is added only when signed in. A signed-out user gets no ripple, no
        // haptic and no navigation.
        val accountRowModifier = Modifier
            .fillMaxWidth()
            .then(
                if (signedIn != null) Modifier.clickable {
                    haptics.tap()
                    onNavigate("account")
                } else Modifier,
            )
        Row(
            modifier = accountRowModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar url and key are null when signed out. The name is passed too, so the
            // avatar receives the same resolved fallback name shown beside it.
            AccountAvatar(
                url = signedIn?.user?.avatar_url,
                avatarKey = signedIn?.user?.avatar_key,
                name = acctName,
                size = 48,
                placeholderSize = 20.dp,
            )
            // weight(1f) gives the text column all width left between the avatar and the optional
            // arrow.
            Column(modifier = Modifier.weight(1f)) {
                // Capitalize the first letter for display.
                val displayName = acctName.replaceFirstChar { it.uppercase() }
                Text(displayName, style = MaterialTheme.typography.titleSmall)
                Text(
                    stringResource(Res.string.settings_account_plan, planLabel),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The arrow appears exactly when the row is clickable, matching the modifier built
            // above. Its null contentDescription leaves it out of accessibility output.
            if (signedIn != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
