/*
 * Stores the wallpaper bytes under the draft id and puts the returned file name into the editor
 * state. It then turns chat wallpapers on and marks the wallpaper prompt as shown.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.AvatarStorage
import chat.noko.core.SettingsManager

internal suspend fun saveCharacterWallpaper(
    bytes: ByteArray,
    draftId: String,
    wallpaperFileName: MutableState<String?>
) {
    val fileName = AvatarStorage.saveWallpaperBytes(bytes, draftId)
    wallpaperFileName.value = fileName
    SettingsManager.setShowChatWallpapers(true)
    SettingsManager.setWallpaperPromptShown()
}
