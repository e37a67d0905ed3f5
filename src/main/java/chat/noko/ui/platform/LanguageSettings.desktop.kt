/*
 * Desktop build always returns null, so no language-settings opener is offered here.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable

@Composable
fun rememberLanguageSettingsOpener(): (() -> Unit)? = null
