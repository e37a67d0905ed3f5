package chat.noko.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** How a chat with the character will look: its wallpaper, its greeting and a sample reply. */
@Composable
fun ChatPreviewCard(name: String, avatarPath: String?, greeting: String, wallpaperPath: String?) {
    val wallpaper = rememberImageFromPath(wallpaperPath)
    Card(Modifier.fillMaxWidth()) {
        Box {
            if (wallpaper != null) Image(wallpaper, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircleImage(rememberImageFromPath(avatarPath), Icons.Rounded.Face, 36.dp, name)
                    Spacer(Modifier.width(8.dp))
                    Text(name, style = MaterialTheme.typography.labelLarge)
                }
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    Text(greeting, Modifier.padding(12.dp), maxLines = 3)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        content = ChatPreviewCardSlots.previewUserMessageLambda,
                    )
                }
            }
        }
    }
}
