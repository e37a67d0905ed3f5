package chat.noko.core.platform

/** What this platform offers. On the desktop there are no haptics or OS privacy features. */
object PlatformInfo {
    val name: String = "Desktop"
    val isDesktop: Boolean = true
    fun isIos(): Boolean = false
    val supportsDynamicColor: Boolean = false
    val supportsHaptics: Boolean = false
    val supportsBiometric: Boolean = false
    val supportsScreenSecurity: Boolean = false
    val supportsIncognitoKeyboard: Boolean = false
    val supportsClipboardClear: Boolean = false
    val supportsHideFromRecents: Boolean = false
}
