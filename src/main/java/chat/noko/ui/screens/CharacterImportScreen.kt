/*
 * Decodes a character file off the main thread, lists what it found and, on confirmation, stores
 * each character as a new CHARACTER entry with a fresh id and its portrait when it has one. The
 * result starts as null, so only the title and the cancel button show until CharacterCodec.import
 * finishes. produceState is keyed on bytes, so new bytes restart decoding. Each result kind gets
 * its own UI: a preview list with an import button, the codec's error message, or the
 * unrecognized-file message. onDone runs after a successful save and also from the cancel button.
 */
package chat.noko.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import chat.noko.core.AvatarStorage
import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.explore_submit_import_unrecognized
import chat.noko.shared.resources.import_button
import chat.noko.shared.resources.import_found
import chat.noko.shared.resources.import_title
import chat.noko.ui.components.NokoSectionCard
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/** Shows the characters found in a file and saves them with their portraits. */
@Composable
fun CharacterImportScreen(bytes: ByteArray, onDone: () -> Unit) {
    // Saves run in this screen's scope, so leaving the screen partway through can cancel the
    // characters not yet saved.
    val scope = rememberCoroutineScope()
    val result by produceState<CharacterCodec.ImportResult?>(null, bytes) {
        // Decoding runs on Dispatchers.Default, which keeps parsing of the file bytes off the UI
        // thread.
        value = withContext(Dispatchers.Default) { CharacterCodec.import(bytes, "") }
    }
    SettingsPage(stringResource(Res.string.import_title), onDone) {
        when (val r = result) {
            null -> Unit
            is CharacterCodec.ImportResult.Success -> {
                // The count is passed as a string argument to the localized template.
                Text(stringResource(Res.string.import_found, r.characters.size.toString()))
                r.characters.forEach { c ->
                    NokoSectionCard {
                        Text(c.name, style = MaterialTheme.typography.titleMedium)
                        // Blank descriptions are left out, and the others are cut to three lines
                        // in the preview.
                        if (c.description.isNotBlank()) Text(c.description, maxLines = 3)
                    }
                }
                Button(onClick = {
                    scope.launch {
                        // Characters are saved one after another. If one save throws, the earlier
                        // ones stay saved and onDone is skipped.
                        r.characters.forEach { c ->
                            val id = Uuid.random().toString()
                            // The random id names both the stored portrait and the entry. An empty
                            // portrait array counts as no portrait and leaves avatarFileName null;
                            // otherwise the value returned by saveBytes becomes the file name.
                            val avatar = c.avatarBytes.takeIf { it.isNotEmpty() }?.let {
                                AvatarStorage.saveBytes(it, id)
                            }
                            // Every text field is copied straight from the decoded character, the
                            // type is fixed to CHARACTER, and createdAt is the current time in
                            // epoch milliseconds.
                            SettingsManager.saveEntry(PersonaEntry(
                                id = id,
                                type = PersonaType.CHARACTER,
                                name = c.name,
                                description = c.description,
                                personality = c.personality,
                                scenario = c.scenario,
                                greetingMessage = c.greetingMessage,
                                exampleDialogue = c.exampleDialogue,
                                alternateGreetings = c.alternateGreetings,
                                avatarFileName = avatar,
                                createdAt = Clock.System.now().toEpochMilliseconds(),
                            ))
                        }
                        // Reached only after every entry has been saved.
                        onDone()
                    }
                }) { Text(stringResource(Res.string.import_button)) }
            }
            is CharacterCodec.ImportResult.Error -> Text(r.message, color = MaterialTheme.colorScheme.error)
            // A wrong-passphrase result shows the same message as an unrecognized file.
            CharacterCodec.ImportResult.WrongPassphrase -> Text(
                stringResource(Res.string.explore_submit_import_unrecognized),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Cancel is shown for every result, including while decoding is still running.
        OutlinedButton(onClick = onDone) { Text(stringResource(Res.string.common_cancel)) }
    }
}
