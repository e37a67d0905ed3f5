/*
 * Drives the settings screens through real clicks and text input while they read and write the
 * app's shared stores: SettingsManager for entries, theme and model settings, ChatStorage for
 * chats, AvatarStorage for portraits and AuthManager for the sign-in state. Writes are not
 * asserted the moment a click returns; each test polls the stored entries with waitUntil until the
 * change shows up or five seconds pass. Tests that change global settings such as the theme or the
 * API key set them back at the end, and created entries are found again by unique names or ids.
 */
package chat.noko.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import chat.noko.core.AvatarStorage
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.AppPaths
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.MODIFIER_ID_INTERNAL_THOUGHTS
import chat.noko.model.ModifierConstraint
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.screens.AppearanceScreen
import chat.noko.ui.screens.CharacterImportScreen
import chat.noko.ui.screens.ModelListScreen
import chat.noko.ui.screens.PersonaEditScreen
import chat.noko.ui.screens.PersonaListScreen
import chat.noko.ui.screens.SettingsDeepLink
import chat.noko.ui.screens.SettingsNavHost
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.io.encoding.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    /**
     * Scrolls a node into view before clicking it, for buttons that may lie below the visible part
     * of a scrolling wizard or settings page.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    /**
     * Reads one current value of the stored entries, blocking the test thread; inside waitUntil it
     * is called afresh on every poll.
     */
    private fun entries() = runBlocking { SettingsManager.allEntries.first() }

    @Test
    fun `the settings stack survives a restore and back pops one level`() = runComposeUiTest {
        // The settings pane is parked and brought back the way the app's pane holder does it.
        var shown by mutableStateOf(true)
        setContent {
            // The holder keeps the saved state of whatever is composed under the key "settings",
            // so SettingsNavHost's back stack can come back after the host leaves the composition.
            val holder = rememberSaveableStateHolder()
            if (shown) holder.SaveableStateProvider("settings") { SettingsNavHost() }
        }
        onNodeWithText("Appearance").performClick()
        onNodeWithText("Theme").assertExists()
        shown = false
        waitForIdle()
        onNodeWithText("Theme").assertDoesNotExist()
        shown = true
        waitForIdle()
        // Theme reappearing, rather than the root list, shows the stack was restored instead of
        // starting over.
        onNodeWithText("Theme").assertExists()
        // The first Back button is used; one Back pops Appearance and returns to the root list,
        // which holds Personas.
        onAllNodesWithContentDescription("Back")[0].performClick()
        waitForIdle()
        onNodeWithText("Theme").assertDoesNotExist()
        onNodeWithText("Personas").assertExists()
    }

    @Test
    fun `a persona is created, edited and deleted`() = runComposeUiTest {
        setContent { SettingsNavHost() }
        onNodeWithText("Personas").performClick()
        onNodeWithContentDescription("Add").performClick()
        onNodeWithText("Name").performTextInput("Rowan")
        onNodeWithContentDescription("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { entries().any { it.name == "Rowan" } }
        // Clicking the name reopens the saved persona; its name field then holds "Rowan", which is
        // the node performTextReplacement targets.
        onNodeWithText("Rowan").performClick()
        onNodeWithText("Rowan").performTextReplacement("Rowan Ash")
        onNodeWithContentDescription("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { entries().any { it.name == "Rowan Ash" } }
        val saved = entries().single { it.name == "Rowan Ash" }
        // A persona created with only a name gets type PERSONA and the default description checked
        // next.
        assertEquals(PersonaType.PERSONA, saved.type)
        assertEquals("I am a curious person who likes a good conversation.", saved.description)
        onNodeWithText("Rowan Ash").assertExists()
        // Delete buttons are matched to entries by the saved persona's position among PERSONA
        // entries in allEntries, so this relies on the list showing personas in that order.
        onAllNodesWithContentDescription(
            "Delete",
        )[entries().filter { it.type == PersonaType.PERSONA }.indexOf(saved)].performClick()
        onNodeWithText("Delete Rowan Ash?").assertExists()
        // The dialog's Delete text button is the only node with that text; the row buttons carry
        // "Delete" as a content description, which text matching does not see.
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 5_000) { entries().none { it.id == saved.id } }
    }

    @Test
    fun `a character is made in the wizard and edited`() = runComposeUiTest {
        var editId by mutableStateOf<String?>(null)
        var open by mutableStateOf(true)
        // onBack closes the screen by turning open off; with editId null the wizard creates a
        // character, and with an id it edits that entry.
        setContent { if (open) PersonaEditScreen(PersonaType.CHARACTER, editId, onBack = { open = false }) }
        onNodeWithText("Name").performTextInput("Wizard Fox")
        // The wizard has four steps, as the "4/4 · Review" label confirms: name, greetings,
        // modifier rules, then review.
        onNodeWithText("Next").tap()
        onNodeWithText("Greeting").performTextInput("Hello {{user}}")
        // Add greeting opens a second field labelled Greeting 2, which is stored in
        // alternateGreetings, apart from greetingMessage.
        onNodeWithText("Add greeting").tap()
        onNodeWithText("Greeting 2").performTextInput("Back again?")
        onNodeWithText("Next").tap()
        // The first Required button belongs to internal thoughts; requiring it stores a constraint
        // built from the id alone.
        onAllNodesWithText("Required")[0].performScrollTo().performClick() // internal thoughts
        onNodeWithText("Next").tap()
        onNodeWithText("4/4 · Review").assertExists()
        onNodeWithText("Save").tap()
        waitUntil(timeoutMillis = 5_000) { entries().any { it.name == "Wizard Fox" } }
        val made = entries().single { it.name == "Wizard Fox" }
        assertEquals("Hello {{user}}", made.greetingMessage)
        assertEquals(listOf("Back again?"), made.alternateGreetings)
        assertEquals(listOf(ModifierConstraint(MODIFIER_ID_INTERNAL_THOUGHTS)), made.requiredModifiers)

        // Closing and reopening in two idle steps makes the screen leave the composition before it
        // returns with editId set, so it starts in edit mode instead of keeping the wizard's
        // earlier state.
        runOnIdle { editId = made.id; open = false }
        runOnIdle { open = true }
        onNodeWithText("Edit character").assertExists()
        onNodeWithText("Wizard Fox").performTextReplacement("Wizard Fox II")
        // Three Next taps walk from the first step to the review step, where Save sits.
        repeat(3) { onNodeWithText("Next").tap() }
        onNodeWithText("Save").tap()
        waitUntil(timeoutMillis = 5_000) { entries().any { it.id == made.id && it.name == "Wizard Fox II" } }
        // Editing keeps the entry's createdAt instead of setting a new one.
        assertEquals(made.createdAt, entries().single { it.id == made.id }.createdAt)
    }

    @Test
    fun `characters are deleted in bulk with their chats`() = runComposeUiTest {
        runBlocking {
            // Two characters and one chat are written straight to storage; the chat's meta names
            // bulk-1 as its character.
            SettingsManager.saveEntry(PersonaEntry("bulk-1", PersonaType.CHARACTER, "Bulk One"))
            SettingsManager.saveEntry(PersonaEntry("bulk-2", PersonaType.CHARACTER, "Bulk Two"))
            ChatStorage.saveChat("bulk-chat", listOf(ChatMessage(role = ChatMessage.Role.USER, content = "hi")),
                ChatSessionMeta("bulk-chat", "bulk-1", "Bulk One", preview = "hi", timestamp = 1, messageCount = 1))
        }
        setContent {
            PersonaListScreen(
                PersonaType.CHARACTER,
                onBack = {},
                onEditPersona = {},
                onCreatePersona = {},
                onOpenImporter = null,
            )
        }
        // A long press starts the selection with Bulk One; a plain click then adds Bulk Two, and
        // the Delete action removes both.
        onNodeWithText("Bulk One").performTouchInput { longClick() }
        onNodeWithText("Bulk Two").performClick()
        onNodeWithContentDescription("Delete").performClick()
        waitUntil(timeoutMillis = 5_000) { entries().none { it.id.startsWith("bulk-") } }
        // Deleting bulk-1 also removes the chat that belongs to it from the recent chats.
        assertTrue(ChatStorage.recentChats.value.none { it.id == "bulk-chat" })
    }

    @Test
    fun `a character card is imported with its portrait`() = runComposeUiTest {
        val card = """{"name":"Card Cat","description":"A cat","first_mes":"Meow"}"""
        // Builds a PNG in memory: the signature bytes, then one tEXt chunk whose data is the
        // keyword chara, a zero byte and the card JSON in Base64, with a four-byte length before
        // the type and a four-byte field after the data.
        val png = ByteArrayOutputStream().also { out ->
            out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
            val text = "chara".toByteArray() + 0 + Base64.encode(card.toByteArray()).toByteArray()
            DataOutputStream(out).apply { writeInt(text.size); write("tEXt".toByteArray()); write(text); writeInt(0) }
        }.toByteArray()
        var done = false
        setContent { CharacterImportScreen(png) { done = true } }
        // The importer parses the bytes before the count appears, so the wait allows up to 15
        // seconds.
        waitUntilExactlyOneExists(hasText("Characters found: 1"), timeoutMillis = 15_000)
        onNodeWithText("Import").performClick()
        waitUntil(timeoutMillis = 5_000) { done }
        val imported = entries().single { it.name == "Card Cat" }
        assertEquals("Meow", imported.greetingMessage)
        // The import also stores the PNG as the character's portrait, under the avatar file name
        // saved on the entry.
        assertTrue(AppPaths.fileSystem.exists(AvatarStorage.getPath(imported.avatarFileName!!)))
    }

    @Test
    fun `closing the importer lands on the Characters list`() = runComposeUiTest {
        // The deep link carries plain card JSON bytes, not a PNG, and the importer still finds the
        // card by its name.
        val card = SettingsDeepLink.CHARACTER_IMPORT("""{"name":"Nav Cat"}""".toByteArray())
        setContent { Box(Modifier.width(400.dp)) { SettingsNavHost(deepLink = card) } }
        waitUntilExactlyOneExists(hasText("Nav Cat"), timeoutMillis = 15_000)
        // After Cancel, the root settings list with its Appearance entry is expected to be gone
        // and the Add action of the Characters list to be shown.
        onNodeWithText("Cancel").performClick()
        waitForIdle()
        onNodeWithText("Appearance").assertDoesNotExist()
        onNodeWithContentDescription("Add").assertExists()
    }

    @Test
    fun `the theme and AMOLED black are changed on the appearance page`() = runComposeUiTest {
        // Starting in LIGHT makes choosing Dark a real change.
        runBlocking { SettingsManager.setThemeMode(ThemeMode.LIGHT) }
        setContent { AppearanceScreen(onBack = {}) }
        onNodeWithText("Dark").tap()
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.themeMode.first() } == ThemeMode.DARK }
        onNodeWithText("AMOLED black").tap() // offered in dark mode only
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.amoledMode.first() } }
        // Both settings go back to off and SYSTEM so other tests do not inherit them.
        runBlocking { SettingsManager.setAmoledMode(false); SettingsManager.setThemeMode(ThemeMode.SYSTEM) }
    }

    @Test
    fun `the model list shows the preset's models and keeps an API key while signed out`() = runComposeUiTest {
        // Signed out, the page offers the API key field that is used in place of a session.
        runBlocking { AuthManager.signOut() }
        setContent { ModelListScreen(onBack = {}) }
        // Choosing yume stores it as the model id, checked at the end.
        onNodeWithText("yume").performClick()
        onNodeWithText("Default").performClick()
        onNodeWithText("API key (used while signed out)").performTextInput("sk-test")
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.apiKey.first() } == "sk-test" }
        // The key is cleared to an empty string afterwards so other tests do not inherit it.
        runBlocking { assertEquals("yume", SettingsManager.modelId.first()); SettingsManager.setApiKey("") }
    }
}
