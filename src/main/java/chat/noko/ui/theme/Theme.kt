/*
 * Builds the app's Material theme from two settings flows: the theme mode and AMOLED mode. The
 * mode resolves to light or dark. Dark with AMOLED on swaps in black surfaces. It also holds the
 * shared field shape and top-bar colours other screens use.
 */
package chat.noko.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode

/**
 * One rounded shape with 16 dp corners, shared by text fields.
 */
val nokoFieldShape: Shape = RoundedCornerShape(16.dp)

/**
 * SYSTEM follows the device's dark setting and recomposes when it changes. LIGHT and DARK ignore
 * the device.
 */
@Composable
fun resolveDarkTheme(themeMode: ThemeMode): Boolean = when (themeMode) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Both colours are surface, so the top bar keeps the same tint when content scrolls beneath it.
 */
@Composable
fun nokoTopAppBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.surface,
    scrolledContainerColor = MaterialTheme.colorScheme.surface,
)

/** The app theme: light, dark or the system's choice, with pure black in dark mode when AMOLED is on. */
@Composable
fun NokoTheme(content: @Composable () -> Unit) {
    // The initial value is the stored mode, so the first frame does not flash a default before the
    // flow emits. AMOLED starts as false.
    val themeMode by SettingsManager.themeMode.collectAsState(SettingsManager.currentThemeMode())
    val amoled by SettingsManager.amoledMode.collectAsState(false)
    val dark = resolveDarkTheme(themeMode)
    val colors = when {
        // AMOLED takes effect only in dark mode; in light mode the setting is ignored.
        // surfaceContainer is set near-black rather than black, so containers stay distinct from
        // the black background.
        dark && amoled -> darkColorScheme(
            background = Color.Black,
            surface = Color.Black,
            surfaceContainer = Color(0xFF0E0E0E),
        )
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colors, content = content)
}
