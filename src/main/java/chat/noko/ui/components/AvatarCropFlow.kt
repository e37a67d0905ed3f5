/*
 * Lets the user pick a picture, shows its centre square in a circle, and passes the square as a
 * JPEG to a callback on acceptance. launchPick opens the picker on the given scope and decodes the
 * file into pending; Overlay draws the page while pending is set and returns whether it drew, so
 * the caller can hide its own content. Cancel and Use both clear pending. rememberAvatarCropFlow
 * keeps one flow per composable and always calls its newest callback.
 */
package chat.noko.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.FilePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface as SkiaSurface

/** Picks a picture, shows its centre square as the avatar, and hands the cropped JPEG on when the user accepts it. */
@Stable
class AvatarCropFlow internal constructor(
    private val scope: CoroutineScope,
    private val onCropped: State<suspend (ByteArray) -> Unit>,
) {
    /**
     * Null means no page; a file that fails to decode also leaves it null, so nothing shows.
     */
    private var pending by mutableStateOf<SkiaImage?>(null)

    fun launchPick() {
        scope.launch {
            // A cancelled pick returns here and leaves any picture already waiting as it was.
            val picked = FilePicker.pickFile(imageExtensions) ?: return@launch
            pending = runCatching { SkiaImage.makeFromEncoded(picked.data) }.getOrNull()
        }
    }

    /** Draws the crop page while a picture waits for the user's answer; true while it shows. */
    @Composable
    fun Overlay(): Boolean {
        val image = pending ?: return false
        // The crop is made once per picture, not on each recomposition.
        val square = remember(image) { cropSquare(image) }
        Surface(Modifier.fillMaxSize()) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            ) {
                Image(square.toComposeImageBitmap(), "Avatar", Modifier.size(240.dp).clip(CircleShape))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { pending = null }) { Text("Cancel") }
                    // Clears pending first, so the page closes even when encoding fails and the
                    // callback is skipped.
                    Button(onClick = {
                        pending = null
                        val jpeg = square.encodeToData(EncodedImageFormat.JPEG, 90)?.bytes ?: return@Button
                        scope.launch { onCropped.value(jpeg) }
                    }) { Text("Use") }
                }
            }
        }
        return true
    }

    /**
     * A 1200×800 picture gives side 800, out 512, left 200, top 0: its centre square is drawn
     * scaled into 512×512. A 300×400 one keeps 300×300, with top 50.
     */
    private fun cropSquare(image: SkiaImage): SkiaImage {
        val side = minOf(image.width, image.height)
        val out = minOf(side, 512)
        val surface = SkiaSurface.makeRasterN32Premul(out, out)
        val left = (image.width - side) / 2f
        val top = (image.height - side) / 2f
        surface.canvas.drawImageRect(
            image,
            Rect.makeXYWH(left, top, side.toFloat(), side.toFloat()),
            Rect.makeWH(out.toFloat(), out.toFloat()),
        )
        return surface.makeImageSnapshot()
    }
}

@Composable
fun rememberAvatarCropFlow(onCropped: suspend (ByteArray) -> Unit): AvatarCropFlow {
    val scope = rememberCoroutineScope()
    // Lets the flow, created once, call the latest lambda passed in.
    val callback = rememberUpdatedState(onCropped)
    // No keys, so one flow lives as long as the calling composable.
    return remember { AvatarCropFlow(scope, callback) }
}
