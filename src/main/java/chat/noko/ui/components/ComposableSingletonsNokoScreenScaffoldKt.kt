package chat.noko.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import org.jetbrains.compose.resources.stringResource

// Shared composable lambda instances used by NokoScreenScaffold.
object ComposableSingletonsNokoScreenScaffoldKt {
  /**
   * Empty RowScope content, held once so every use passes the same object.
   */
  internal val `lambda$1017771716`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1017771716,
      false,
      @Composable { _: RowScope ->
        Unit
      },
  ) as @Composable RowScope.() -> Unit

  /**
   * Back icon. Its label comes from the common_back resource, so screen readers announce it in the
   * current locale.
   */
  internal val `lambda$_321214015`: @Composable () -> Unit = composableLambdaInstance(
      -321214015,
      false,
      @Composable {
        val moko = stringResource(Res.string.common_back)
        Icon(
          imageVector = nokoBackIcon,
          contentDescription = moko,
        )
      },
  ) as @Composable () -> Unit

  /**
   * Another empty slot with its own key. The false flag leaves it untracked, since it captures
   * nothing.
   */
  internal val `lambda$1814704634`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1814704634,
      false,
      @Composable { _: RowScope -> Unit },
  ) as @Composable RowScope.() -> Unit

  internal val `lambda$_662361650`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -662361650,
      false,
      @Composable { _: RowScope -> Unit },
  ) as @Composable RowScope.() -> Unit
}
