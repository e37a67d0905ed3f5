/*
 * Turns a file path, bytes, a stored file name or a server URL into an ImageBitmap for display,
 * giving null on any failure, and draws the result in a circle with a placeholder icon when there
 * is none. NokoAvatar feeds a persona or character's stored picture through this path;
 * AccountAvatar fetches the account picture from the server or a full URL.
 */
package chat.noko.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.api.ApiClient
import chat.noko.model.PersonaEntry
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

/** The picture at [path], decoded off the main thread; null while loading or when unreadable. */
@Composable
internal fun rememberImageFromPath(path: String?): ImageBitmap? {
    // Reloads when path changes; the state is remembered without keys, so the previous picture
    // stays shown until the new read finishes, and a null path clears it.
    val image by produceState<ImageBitmap?>(null, path) {
        value = path?.let {
            // A missing file or bytes that don't decode give null rather than an error.
            withContext(Dispatchers.IO) { runCatching { File(it).readBytes().decodeToImageBitmap() }.getOrNull() }
        }
    }
    return image
}

/** A picture held in memory, such as a freshly picked file; null when there is none or it doesn't decode. */
@Composable
internal fun rememberImageFromBytes(bytes: ByteArray?): ImageBitmap? =
    remember(bytes) { bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }

/** A stored picture by its file name in the avatars folder. */
@Composable
internal fun rememberStoredImage(fileName: String?): ImageBitmap? =
    rememberImageFromPath(fileName?.let { runCatching { AvatarStorage.getPath(it).toString() }.getOrNull() })

@Composable
internal fun CircleImage(
    image: ImageBitmap?,
    placeholder: ImageVector,
    size: Dp,
    description: String?,
    modifier: Modifier = Modifier,
    placeholderSize: Dp = size * 0.6f,
) {
    // The background colour shows behind the placeholder; the clip makes both the picture and the
    // background round.
    Box(
        modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the whole circle; the placeholder defaults to 60% of the size, so a 40 dp
        // circle gets a 24 dp icon.
        if (image != null) Image(image, description, Modifier.size(size), contentScale = ContentScale.Crop)
        else Icon(
            placeholder,
            description,
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.size(placeholderSize),
        )
    }
}

@Composable
fun NokoAvatar(entry: PersonaEntry, placeholder: ImageVector, size: Int, highlighted: Boolean = false) {
    // A 2 dp ring in the primary colour marks the highlighted entry.
    val ring = if (highlighted) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier
    CircleImage(rememberStoredImage(entry.avatarFileName), placeholder, size.dp, entry.name, ring)
}

/** The account's picture from the server; a new [avatarKey] fetches it again. */
@Composable
fun AccountAvatar(url: String?, avatarKey: String?, name: String, size: Int, placeholderSize: Dp) {
    // Refetches when the url or the avatar key changes, so a new key shows a replaced picture at
    // the same url.
    val image by produceState<ImageBitmap?>(null, url, avatarKey) {
        value = url?.let {
            withContext(Dispatchers.IO) {
                runCatching {
                    (if (it.startsWith("/")) ApiClient.bytes(it) else URI(it).toURL().readBytes()).decodeToImageBitmap()
                }.getOrNull()
            }
        }
    }
    CircleImage(image, Icons.Rounded.Person, size.dp, name, placeholderSize = placeholderSize)
}
