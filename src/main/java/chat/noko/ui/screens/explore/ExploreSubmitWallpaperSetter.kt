package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState

/** Stores the optional wallpaper bytes picked in the submit form's wallpaper controls. */
internal fun ExploreSubmitWallpaperSetter(wallpaperBytes: MutableState<ByteArray?>):
    suspend (ByteArray?) -> Unit =
    { bytes -> wallpaperBytes.value = bytes }
