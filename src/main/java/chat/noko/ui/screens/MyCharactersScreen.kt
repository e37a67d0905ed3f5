/*
 * Shows the user's own explore listings in a ListingList and opens a listing through
 * onOpenListing.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_my_characters
import chat.noko.shared.resources.my_characters_sign_in
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.screens.explore.ListingList
import org.jetbrains.compose.resources.stringResource

@Composable
fun MyCharactersScreen(onBack: () -> Unit, onOpenListing: (String) -> Unit) {
    // The sign-in prompt is read here because stringResource is composable and cannot run inside
    // the load lambda. It becomes the message of the exception thrown when ensureFreshAccess
    // returns null.
    val signInText = stringResource(Res.string.my_characters_sign_in)
    NokoScreenScaffold(title = stringResource(Res.string.account_my_characters), onBack = onBack) { pad ->
        ListingList(Modifier.padding(pad), key = Unit, load = {
            val access = AuthManager.ensureFreshAccess() ?: throw IllegalStateException(signInText)
            ExploreApi().myListings(access)
        }, onOpen = onOpenListing)
    }
}
