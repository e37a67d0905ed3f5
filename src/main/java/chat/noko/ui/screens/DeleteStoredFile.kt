/*
 * Removes a stored file by name; a null name does nothing.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage

internal suspend fun deleteStoredFile(current: String?) {
    if (current != null) AvatarStorage.delete(current)
}
