/*
 * Haptics are a device feature a desktop computer does not have: on the desktop every call here
 * does nothing, so callers can name the feeling without asking which platform they run on.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class NokoHaptics {
    fun tap() = Unit
    fun tick() = Unit
    fun reject() = Unit
    fun confirm() = Unit
    fun toggleOn() = Unit
    fun toggleOff() = Unit
    fun longPress() = Unit
    fun warning() = Unit
}

@Composable
fun rememberNokoHaptics(): NokoHaptics = remember { NokoHaptics() }
