/*
 * Builds screen chrome whose top bar and back control depend on the platform: on iOS a centered
 * title and a chevron with a text label, elsewhere a start-aligned title and an icon-only button.
 * NokoScreenScaffold puts NokoBackTopBar in a Scaffold, and that bar combines NokoAdaptiveTopBar
 * with NokoBackNavButton. The back label comes from the LocalBackLabel composition local.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import chat.noko.ui.theme.nokoTopAppBarColors
import org.jetbrains.compose.resources.stringResource

/** Label for the iOS back button; null falls back to the common "back" string. */
val LocalBackLabel = compositionLocalOf<String?> { null }

/**
 * A getter, so the platform check runs on each read; both branches of NokoBackNavButton draw this
 * icon.
 */
val nokoBackIcon: ImageVector
  get() =
    if (PlatformInfo.isIos()) Icons.Filled.ArrowBackIosNew
    else Icons.AutoMirrored.Filled.ArrowBack

/**
 * Centered title on iOS, start title on other platforms.
 */
@Composable
fun NokoAdaptiveTopBar(
  title: @Composable () -> Unit,
  navigationIcon: @Composable () -> Unit,
  actions: @Composable RowScope.() -> Unit = {},
) {
  // Both branches pass the same slots and colors, so only title alignment differs between
  // platforms.
  if (PlatformInfo.isIos()) {
    CenterAlignedTopAppBar(
      title = title,
      navigationIcon = navigationIcon,
      actions = actions,
      colors = nokoTopAppBarColors(),
    )
  } else {
    TopAppBar(
      title = title,
      navigationIcon = navigationIcon,
      actions = actions,
      colors = nokoTopAppBarColors(),
    )
  }
}

/**
 * Back affordance: chevron+label on iOS, [IconButton] on other platforms. Pair with
 * [NokoAdaptiveTopBar] in custom shells when [NokoBackTopBar] is not used.
 */
@Composable
fun NokoBackNavButton(onBack: () -> Unit) {
  if (PlatformInfo.isIos()) {
    // A label provided through LocalBackLabel wins over the default. For example, providing
    // "Chats" shows the chevron followed by "Chats", while the icon's content description below
    // stays the common back string.
    val label = LocalBackLabel.current ?: stringResource(Res.string.common_back)
    TextButton(onClick = onBack, contentPadding = PaddingValues(start = 8.dp, end = 12.dp)) {
      Icon(nokoBackIcon, contentDescription = stringResource(Res.string.common_back), modifier = Modifier.size(20.dp))
      Spacer(Modifier.width(3.dp))
      Text(label, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
    }
  } else {
    // LocalBackLabel is not read on this path, so a provided label has no effect off iOS.
    IconButton(onClick = onBack) {
     Icon(nokoBackIcon, contentDescription =  stringResource(Res.string.common_back))
    }
  }
}


@Composable
fun NokoBackTopBar(
  title: String,
  onBack: () -> Unit,
  actions: @Composable RowScope.() -> Unit = {},
) {
  // The title is cut to one line with an ellipsis, so long titles cannot push the navigation icon
  // or actions out.
  NokoAdaptiveTopBar(
    title = {
      Text(
        title,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    },
    navigationIcon = { NokoBackNavButton(onBack) },
    actions = actions,
  )
}

@Composable
fun NokoScreenScaffold(
  title: String,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  actions: @Composable RowScope.() -> Unit = {},
  content: @Composable (PaddingValues) -> Unit,
) {
  Scaffold(
    modifier = modifier,
    topBar = { NokoBackTopBar(title = title, onBack = onBack, actions = actions) },
  ) { padding ->
    Box(Modifier.nokoContentFrame()) {
      // The Scaffold's padding is handed to content rather than applied here, so content must
      // apply it to stay clear of the top bar.
      content(padding)
    }
  }
}
