/*
 * Create and edit screens for personas and characters, both driven by the entry list collected
 * from SettingsManager.allEntries. editId is looked up in that list, and every field is seeded
 * from the found entry, or from blanks when there is none. The fields are kept in local Compose
 * state, keyed on that entry. A persona is one form whose top-bar check launches savePersona. A
 * character walks a four-step wizard over shared state held in CharacterEditWizard, and the last
 * step launches saveCharacter. In both, an avatar picked through the crop flow is stored under a
 * draft id, and while the crop overlay is up it replaces the whole page.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_next
import chat.noko.shared.resources.common_save
import chat.noko.shared.resources.explore_submit_modifiers_title
import chat.noko.shared.resources.form_description_placeholder_persona
import chat.noko.shared.resources.persona_edit_step_customize
import chat.noko.shared.resources.persona_edit_step_review
import chat.noko.shared.resources.persona_edit_title_edit_character
import chat.noko.shared.resources.persona_edit_title_edit_persona
import chat.noko.shared.resources.persona_edit_title_new_character
import chat.noko.shared.resources.persona_edit_title_new_persona
import chat.noko.ui.components.AltGreetingsEditor
import chat.noko.ui.components.ChatPreviewCard
import chat.noko.ui.components.CharacterReviewSections
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesEditor
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.PersonaAvatarNameFields
import chat.noko.ui.components.PersonaDetailFields
import chat.noko.ui.components.PersonaFormFields
import chat.noko.ui.components.WallpaperPickerRow
import chat.noko.ui.components.WizardStepHeader
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.components.wizardStepTransition
import chat.noko.ui.platform.rememberNokoHaptics
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Matches the four branches of the wizard's when block (0, 1, 2, else). Adding or removing a step
 * means changing both this count and that block.
 */
private const val CHARACTER_STEP_COUNT = 4

/**
 * Create/edit screen for a persona or character. A character is edited as a
 * step-by-step wizard; a persona is a single form with Save in the top bar.
 */
@Composable
fun PersonaEditScreen(type: PersonaType, editId: String?, onBack: () -> Unit) {
    // Any type other than CHARACTER, not only PERSONA, gets the single-form editor.
    if (type == PersonaType.CHARACTER) {
        CharacterEditWizard(editId = editId, onBack = onBack)
    } else {
        PersonaSimpleEdit(editId = editId, onBack = onBack)
    }
}

/**
 * The single-form editor. It always edits with type PERSONA, whatever type the caller passed to
 * PersonaEditScreen.
 */
@Composable
private fun PersonaSimpleEdit(editId: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Starts as an empty list until the flow emits. So on first frames existing is null and the
    // fields hold blanks or the placeholder, then they are re-seeded once the entry is found.
    val entries by SettingsManager.allEntries.collectAsState(emptyList())
    val type = PersonaType.PERSONA
    // Null both for a new persona (editId null) and for an editId not present in the current
    // entries.
    val existing = remember(entries, editId) {
        editId?.let { SettingsManager.getEntry(entries, it) }
    }

    // Keyed on existing, so a change in the looked-up entry (compared by equals) discards typed
    // edits and reloads the stored value.
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    val descPlaceholder = stringResource(Res.string.form_description_placeholder_persona)
    // For a new persona the placeholder string becomes the real starting text, not a hint. It is
    // also a key, so a change in the resolved string resets the field.
    var description by remember(existing, descPlaceholder) { mutableStateOf(existing?.description ?: descPlaceholder) }
    var avatarFileName by remember(existing) { mutableStateOf(existing?.avatarFileName) }

    // Stays fixed across recompositions so an avatar saved before the entry exists uses the same
    // id the save later receives. For example, a new persona gets one random UUID string for the
    // life of the screen.
    val draftId = remember(existing) { existing?.id ?: Uuid.random().toString() }
    // The callback stores the cropped bytes under draftId and keeps the returned file name, so the
    // form shows the new avatar before anything is saved.
    val cropFlow = rememberAvatarCropFlow { bytes ->
        avatarFileName = AvatarStorage.saveBytes(bytes, draftId)
    }

    // Based on editId, not existing, so an editId that is not found still shows the "edit" title.
    val isNew = editId == null
    val title = stringResource(
        if (isNew) Res.string.persona_edit_title_new_persona else Res.string.persona_edit_title_edit_persona
    )

    // While the avatar crop overlay is showing, it takes the place of this page.
    if (cropFlow.Overlay()) return

    NokoScreenScaffold(
        title = title,
        onBack = onBack,
        actions = {
            IconButton(
                onClick = {
                    if (name.isNotBlank()) {
                        // Reached only when the name is non-blank. With a blank name the check
                        // button does nothing, not even haptic feedback.
                        haptics.confirm()
                        // Runs in the composition's scope, so leaving the screen cancels an
                        // unfinished save. The field values are the ones current at the moment of
                        // the tap.
                        scope.launch {
                            savePersona(
                                draftId = draftId, existing = existing, onBack = onBack,
                                name = name, description = description,
                                avatarFileName = avatarFileName,
                            )
                        }
                    }
                },
            ) { Icon(Icons.Rounded.Check, contentDescription = stringResource(Res.string.common_save)) }
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // One combined component for avatar, name and description. Each callback writes
            // straight into the local state above.
            PersonaFormFields(
                type = type,
                avatarFileName = avatarFileName,
                onPickAvatar = {
                    haptics.tap()
                    cropFlow.launchPick()
                },
                name = name, onNameChange = { name = it },
                description = description,
                onDescriptionChange = { description = it },
            )
        }
    }
}

/**
 * The character wizard. State for every field lives here so it survives
 * step navigation.
 */
@Composable
private fun CharacterEditWizard(editId: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val entries by SettingsManager.allEntries.collectAsState(emptyList())
    val type = PersonaType.CHARACTER
    // Same lookup as the persona form: null for a new character or an unknown id.
    val existing = remember(entries, editId) {
        editId?.let { SettingsManager.getEntry(entries, it) }
    }

    // Not keyed on existing, so re-seeding the fields keeps the current step. Its values run from
    // 0 to 3.
    var step by remember { mutableIntStateOf(0) }

    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var description by remember(existing) { mutableStateOf(existing?.description ?: "") }
    var personality by remember(existing) { mutableStateOf(existing?.personality ?: "") }
    var scenario by remember(existing) { mutableStateOf(existing?.scenario ?: "") }
    var greeting by remember(existing) { mutableStateOf(existing?.greetingMessage ?: "") }
    var exampleDialogue by remember(existing) { mutableStateOf(existing?.exampleDialogue ?: "") }
    // A snapshot list copied from the entry. In-place set, add and removeAt in step 1 trigger
    // recomposition without touching the stored entry.
    val altGreetings = remember(existing) {
        (existing?.alternateGreetings ?: emptyList()).toMutableStateList()
    }
    // Required and blocked modifiers travel as one ModifierRules value, which the editor replaces
    // whole on each change.
    var rules by remember(existing) {
        mutableStateOf(
            ModifierRules(
                required = existing?.requiredModifiers ?: emptyList(),
                blocked = existing?.blockedModifiers ?: emptyList(),
            )
        )
    }
    var avatarFileName by remember(existing) { mutableStateOf(existing?.avatarFileName) }
    // The MutableState holder itself is what gets passed to saveCharacterWallpaper. The delegate
    // on the next line reads and writes the same holder, so changes through either are seen by
    // both.
    val wallpaperFileNameState = remember(existing) { mutableStateOf(existing?.wallpaperFileName) }
    var wallpaperFileName by wallpaperFileNameState

    // Shared by avatar and wallpaper storage, so both files of a new character use one id before
    // it is saved.
    val draftId = remember(existing) { existing?.id ?: Uuid.random().toString() }
    val cropFlow = rememberAvatarCropFlow { bytes ->
        avatarFileName = AvatarStorage.saveBytes(bytes, draftId)
    }

    val isNew = editId == null
    val title = stringResource(
        if (isNew) Res.string.persona_edit_title_new_character else Res.string.persona_edit_title_edit_character
    )

    // The wallpaper is stored under draftId with its own prefix, so the avatar of that id stays.
    val onPickWallpaper: suspend (ByteArray) -> Unit = { bytes ->
        saveCharacterWallpaper(bytes, draftId, wallpaperFileNameState)
    }
    // The top-bar back arrow steps back one page and leaves only from step 0. For example, at step
    // 2 it goes to step 1.
    val onBackStep: () -> Unit = { if (step > 0) step-- else onBack() }
    // The old name must be captured before clearing, because the state is null afterwards. The
    // file is then handed to deleteIfDetached in the screen scope.
    val clearWallpaper: () -> Unit = {
        val prev = wallpaperFileName
        wallpaperFileName = null
        scope.launch { AvatarStorage.deleteIfDetached(prev) }
    }
    // The haptic fires at once. The values sent to saveCharacter are the ones current when the tap
    // happens.
    val save: () -> Unit = {
        haptics.confirm()
        scope.launch {
            saveCharacter(
                draftId = draftId, existing = existing, onBack = onBack,
                altGreetings = altGreetings, name = name, description = description,
                personality = personality,
                scenario = scenario, greeting = greeting,
                exampleDialogue = exampleDialogue, rules = rules,
                avatarFileName = avatarFileName, wallpaperFileName = wallpaperFileName,
            )
        }
    }

    // System back steps back through the wizard before leaving the screen.
    PaneBackHandler(enabled = step > 0) { step -= 1 }

    // Placed after PaneBackHandler, so the wizard's back handler stays composed while the crop
    // overlay is showing.
    if (cropFlow.Overlay()) return

    // The transition spec used by AnimatedContent below when step changes.
    val slide = wizardStepTransition()

    // The content lambda uses current rather than step, so during a transition the outgoing page
    // keeps drawing its own step. Each page also gets its own scroll state.
    NokoScreenScaffold(title = title, onBack = onBackStep) { pad ->
        AnimatedContent(
            targetState = step,
            modifier = Modifier.fillMaxSize().padding(pad),
            transitionSpec = slide,
            label = "character-edit-step",
        ) { current ->
            // Each step scrolls on its own, with its Next / Save button at the end.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Given the page's own index and the fixed count of four.
                WizardStepHeader(
                    step = current,
                    count = CHARACTER_STEP_COUNT,
                    labelCustomize = Res.string.persona_edit_step_customize,
                    labelReview = Res.string.persona_edit_step_review,
                )
                // Branches on current, so the page content matches the animated target, not the
                // live step value.
                when (current) {
                    // Identity: name and avatar.
                    0 -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            PersonaAvatarNameFields(
                                type = type,
                                avatarFileName = avatarFileName,
                                onPickAvatar = {
                                    haptics.tap()
                                    cropFlow.launchPick()
                                },
                                name = name, onNameChange = { name = it },
                            )
                        }
                        // The only gate before the wizard goes on: Next stays disabled until the
                        // name is non-blank.
                        Button(
                            onClick = {
                                haptics.tap()
                                step = 1
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = name.isNotBlank(),
                        ) { Text(stringResource(Res.string.common_next)) }
                    }

                    // Customize: description, personality, scenario, greetings
                    // and example dialogue.
                    1 -> {
                        // Both flags are on, so the greeting and example dialogue fields appear
                        // for characters.
                        PersonaDetailFields(
                            type = type,
                            description = description,
                            onDescriptionChange = { description = it },
                            personality = personality,
                            onPersonalityChange = { personality = it },
                            scenario = scenario,
                            onScenarioChange = { scenario = it },
                            showGreeting = true,
                            greeting = greeting,
                            onGreetingChange = { greeting = it },
                            exampleDialogue = exampleDialogue,
                            onExampleDialogueChange = { exampleDialogue = it },
                            showExampleDialogue = true,
                        )
                        // Edits by index into the snapshot list. Add appends an empty string, and
                        // such empty entries remain in the list handed to saveCharacter unless
                        // removed.
                        AltGreetingsEditor(
                            greetings = altGreetings,
                            onChange = { index, value -> altGreetings[index] = value },
                            onRemove = { altGreetings.removeAt(it) },
                            onAdd = {
                                haptics.tap()
                                altGreetings.add("")
                            },
                        )
                        Button(
                            onClick = {
                                haptics.tap()
                                step = 2
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(Res.string.common_next)) }
                    }

                    // Preview: wallpaper, how the character looks in a chat,
                    // and its modifier rules.
                    2 -> {
                        // File names are turned into full paths through AvatarStorage before
                        // display. No path is shown while no wallpaper is set.
                        val wallpaperPath = wallpaperFileName?.let { AvatarStorage.getPath(it).toString() }
                        WallpaperPickerRow(
                            path = wallpaperPath,
                            onPick = onPickWallpaper,
                            onClear = clearWallpaper,
                        )
                        // A live preview built from the current name, avatar, greeting and
                        // wallpaper. Later steps read the same state, so edits made on earlier
                        // pages show here.
                        ChatPreviewCard(
                            name = name,
                            avatarPath = avatarFileName?.let { AvatarStorage.getPath(it).toString() },
                            greeting = greeting,
                            wallpaperPath = wallpaperFileName?.let { AvatarStorage.getPath(it).toString() },
                        )
                        Text(
                            stringResource(Res.string.explore_submit_modifiers_title),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Each edit replaces the whole rules value kept in the wizard state.
                        ModifierRulesEditor(rules = rules, onRulesChange = { rules = it })
                        Button(
                            onClick = {
                                haptics.tap()
                                step = 3
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(Res.string.common_next)) }
                    }

                    // Review: a summary of everything, then save.
                    else -> {
                        // The else branch covers step 3 and any larger value.
                        ModifierRulesSummary(rules = rules)
                        CharacterReviewSections(
                            description = description,
                            personality = personality,
                            scenario = scenario,
                            greeting = greeting,
                            exampleDialogue = exampleDialogue,
                            altGreetings = altGreetings,
                        )
                        // Save stays disabled for a blank name, the same rule as step 0's Next
                        // button and the persona check button.
                        Button(
                            onClick = save,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = name.isNotBlank(),
                        ) { Text(stringResource(Res.string.common_save)) }
                    }
                }
            }
        }
    }
}
