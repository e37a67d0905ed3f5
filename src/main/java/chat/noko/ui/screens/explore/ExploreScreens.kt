/*
 * Runs the Explore pane, choosing among three views from two saved flags: the submit form, one
 * listing's detail, or the list of listings. ListingList reloads whenever its key changes, and
 * ExploreScreen bumps a counter to trigger that after a refresh tap or a successful submission.
 * ExploreDetailScreen fetches a single listing by id. ExploreSubmitScreen keeps every form field
 * as its own MutableState and hands those states to ExploreImportFile and ExploreSubmitAction.
 * Those helpers therefore write into the same state the form reads.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.ExploreListing
import chat.noko.core.api.humanizeException
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_loading
import chat.noko.shared.resources.explore_detail_title
import chat.noko.shared.resources.explore_empty
import chat.noko.shared.resources.explore_refresh
import chat.noko.shared.resources.explore_submit_from_scratch
import chat.noko.shared.resources.explore_submit_import
import chat.noko.shared.resources.explore_submit_import_unrecognized
import chat.noko.shared.resources.explore_submit_portrait
import chat.noko.shared.resources.explore_submit_send
import chat.noko.shared.resources.explore_submit_sign_in_required
import chat.noko.shared.resources.explore_submit_tagline
import chat.noko.shared.resources.explore_submit_tags
import chat.noko.shared.resources.explore_submit_title
import chat.noko.shared.resources.explore_title
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.AltGreetingsEditor
import chat.noko.ui.components.CharacterReviewSections
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesEditor
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.NokoAdaptiveTopBar
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.PersonaAvatarNameFields
import chat.noko.ui.components.PersonaDetailFields
import chat.noko.ui.components.WallpaperPickerRow
import chat.noko.ui.components.modifierRulesSaver
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.components.rememberImageFromBytes
import chat.noko.ui.platform.FilePicker
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** The Explore pane: the listings, one listing, and the submit form. */
@Composable
fun ExploreScreen() {
    // rememberSaveable keeps the open listing across configuration changes, so the detail view is
    // restored rather than dropping back to the list.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var submitting by rememberSaveable { mutableStateOf(false) }
    // The counter only has to change, never hold meaning. Each increment is a new key for
    // ListingList, which restarts its load. It is not saved and starts at 0 again after
    // recreation.
    var reload by remember { mutableStateOf(0) }
    // Back is intercepted only while a sub-view is open. Clearing both flags returns to the list
    // in one press. On the list itself the handler is disabled, so back goes to whatever encloses
    // the pane.
    PaneBackHandler(enabled = openId != null || submitting) { openId = null; submitting = false }
    when {
        // submitting is tested before openId, so if both are set the form is shown.
        submitting -> ExploreSubmitScreen(
            onBack = { submitting = false },
            onSubmitted = { submitting = false; reload++ },
        )
        // The !! is needed because a delegated var is not smart-cast after the null check above.
        openId != null -> ExploreDetailScreen(listingId = openId!!, onBack = { openId = null })
        else -> Scaffold(topBar = {
            NokoAdaptiveTopBar(
                title = { Text(stringResource(Res.string.explore_title)) },
                navigationIcon = {},
                actions = {
                    TextButton(onClick = { reload++ }) { Text(stringResource(Res.string.explore_refresh)) }
                    TextButton(onClick = { submitting = true }) {
                        Text(stringResource(Res.string.explore_submit_title))
                    }
                },
            )
        }) { pad ->
            ListingList(
                Modifier.padding(pad),
                key = reload,
                load = { ExploreApi().listings() },
                onOpen = { openId = it },
            )
        }
    }
}

/** Listings loaded by [load], each row opening its detail. */
@Composable
internal fun ListingList(
    modifier: Modifier,
    key: Any?,
    load: suspend () -> List<ExploreListing>,
    onOpen: (String) -> Unit,
) {
    // listings is not reset when the key changes, so during a refresh the old rows stay visible
    // until the new load returns. The loading text appears only before the first successful load.
    var listings by remember { mutableStateOf<List<ExploreListing>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A new key cancels any load still running and starts another. error is cleared first so a
    // previous failure does not hide the new result.
    LaunchedEffect(key) {
        error = null
        // On failure, listings keeps its old value, but the error branch below takes priority
        // while error is set. The message comes from humanizeException, not the raw exception
        // text.
        try { listings = load() } catch (e: Exception) { error = humanizeException(e) }
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A local copy lets the null and empty checks smart-cast, which the delegated property
        // would not.
        val shown = listings
        // The branches are checked in order: error, then not yet loaded, then an empty list, then
        // the rows.
        when {
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error)
            shown == null -> Text(stringResource(Res.string.common_loading))
            shown.isEmpty() -> Text(stringResource(Res.string.explore_empty))
            else -> shown.forEach { listing ->
                NokoSectionCard(Modifier.clickable { onOpen(listing.id) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AccountAvatar(listing.imageUrl, listing.id, listing.meta.name, 48, 24.dp)
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the name column all the width left over, which pushes
                        // the status label to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(listing.meta.name, style = MaterialTheme.typography.titleSmall)
                            // A blank tagline is left out entirely rather than drawn as an empty
                            // line.
                            if (listing.meta.tagline.isNotBlank()) Text(
                                listing.meta.tagline,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            listing.status,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ExploreDetailScreen(listingId: String, onBack: () -> Unit) {
    // Both states are keyed on listingId. Opening a different id resets them to null, so the
    // loading box shows instead of the previous listing.
    var listing by remember(listingId) { mutableStateOf<ExploreListing?>(null) }
    var error by remember(listingId) { mutableStateOf<String?>(null) }
    // The fetch runs once per id. On failure only error is set, and there is no retry from this
    // screen.
    LaunchedEffect(listingId) {
        try { listing = ExploreApi().listing(listingId) } catch (e: Exception) { error = humanizeException(e) }
    }
    NokoScreenScaffold(
        title = listing?.meta?.name ?: stringResource(Res.string.explore_detail_title),
        onBack = onBack,
    ) { pad ->
        val shown = listing
        // Error wins over loading, so a failed fetch never leaves the loading box spinning.
        when {
            error != null -> Text(
                error!!,
                Modifier.padding(pad).padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )
            shown == null -> NokoLoadingBox()
            else -> Column(
                Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // meta carries every text field shown below, plus the modifier rules.
                val meta = shown.meta
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccountAvatar(shown.imageUrl, shown.id, meta.name, 96, 40.dp)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(meta.name, style = MaterialTheme.typography.titleLarge)
                        if (meta.tagline.isNotBlank()) Text(meta.tagline)
                        Text(
                            shown.status,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // Tags are joined with a middle dot and each gets a hash prefix: ["fox", "cute"]
                // becomes "#fox · #cute". With no tags, the line is omitted.
                if (meta.tags.isNotEmpty()) Text(
                    meta.tags.joinToString(" · ") { "#$it" },
                    color = MaterialTheme.colorScheme.secondary,
                )
                // These are the same review sections the submit form shows, fed from the listing's
                // stored metadata.
                CharacterReviewSections(
                    meta.description,
                    meta.personality,
                    meta.scenario,
                    meta.defaultGreeting,
                    meta.exampleDialogue,
                    meta.altGreetings,
                )
                // The listing's required and blocked modifier lists are wrapped in a ModifierRules
                // only to show them read-only.
                ModifierRulesSummary(ModifierRules(meta.requiredModifiers, meta.blockedModifiers))
            }
        }
    }
}

/** Submits a character to Explore, from a character file or from scratch. */
@Composable
fun ExploreSubmitScreen(onBack: () -> Unit, onSubmitted: () -> Unit) {
    // The scope is tied to this composition, so leaving the screen cancels any import or
    // submission still in flight.
    val scope = rememberCoroutineScope()
    // One ExploreApi instance is remembered for the form's lifetime and passed to the submit
    // action.
    val api = remember { ExploreApi() }
    // The fields are kept as MutableState objects, not delegated vars, so the same objects can be
    // handed to the import and submit helpers. They use plain remember, so they are lost on
    // recreation.
    val nameState = remember { mutableStateOf("") }
    val taglineState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val personalityState = remember { mutableStateOf("") }
    val scenarioState = remember { mutableStateOf("") }
    val greetingState = remember { mutableStateOf("") }
    val exampleDialogueState = remember { mutableStateOf("") }
    // The alternate greetings are edited in place by both the editor and the import helper, which
    // receives this same list.
    val altGreetings = remember { mutableStateListOf<String>() }
    // This list is derived from tagsText on every edit; it is never edited directly.
    val pickedTags = remember { mutableStateListOf<String>() }
    // Only the modifier rules use rememberSaveable, through modifierRulesSaver.
    val rulesState = rememberSaveable(stateSaver = modifierRulesSaver) { mutableStateOf(ModifierRules()) }
    // The portrait bytes. The submit button stays disabled while this is null. It is set by the
    // crop flow or by an import.
    val masterBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val wallpaperBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val importErrorState = remember { mutableStateOf<String?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    // While false, the screen offers only the choice between importing a file and starting from
    // scratch.
    var inWizard by remember { mutableStateOf(false) }
    var tagsText by remember { mutableStateOf("") }
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside the launched coroutines that need them.
    val unrecognizedMsg = stringResource(Res.string.explore_submit_import_unrecognized)
    val signInRequired = stringResource(Res.string.explore_submit_sign_in_required)
    // A finished crop replaces the current portrait bytes, including any that came from an import.
    val cropFlow = rememberAvatarCropFlow { masterBytesState.value = it }
    // When Overlay() returns true, the form is not composed this pass. Everything remembered above
    // survives that early return. The scroll state inside the scaffold is not remembered above, so
    // it can be lost.
    if (cropFlow.Overlay()) return

    NokoScreenScaffold(title = stringResource(Res.string.explore_submit_title), onBack = onBack) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The chooser branch returns out of the Column below, so the wizard fields are never
            // composed alongside it.
            if (!inWizard) {
                Button(onClick = {
                    scope.launch {
                        // The import helper fills the field states and the greetings list it is
                        // given. onEnterWizard turns an empty byte array into null, so an import
                        // without a picture still leaves the submit button disabled until a
                        // portrait is cropped.
                        ExploreImportFile(
                            FilePicker,
                            unrecognizedMsg,
                            altGreetings,
                            onEnterWizard = { bytes ->
                                masterBytesState.value = bytes.takeIf { it.isNotEmpty() }
                                inWizard = true
                            },
                            importErrorState,
                            nameState,
                            descriptionState,
                            personalityState,
                            scenarioState,
                            greetingState,
                            exampleDialogueState,
                            rulesState,
                            wallpaperBytesState,
                        )
                    }
                }, Modifier.fillMaxWidth()) { Text(stringResource(Res.string.explore_submit_import)) }
                // Starting from scratch enters the wizard with every field still empty.
                OutlinedButton(onClick = { inWizard = true }, Modifier.fillMaxWidth()) {
                    Text(stringResource(Res.string.explore_submit_from_scratch))
                }
                // An import failure is shown under the two buttons, and the user stays on the
                // chooser.
                importErrorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Ends the column's content here, so none of the wizard fields below are drawn.
                return@Column
            }
            Text(stringResource(Res.string.explore_submit_portrait), style = MaterialTheme.typography.titleSmall)
            // Tapping the avatar starts the crop flow, whose result lands in masterBytesState.
            // Name edits write nameState.
            PersonaAvatarNameFields(PersonaType.CHARACTER, null, { cropFlow.launchPick() }, nameState.value) {
                nameState.value = it
            }
            // Shows a preview of the current portrait bytes whenever rememberImageFromBytes yields
            // an image for them.
            rememberImageFromBytes(masterBytesState.value)?.let { Image(it, null, Modifier.padding(4.dp).width(96.dp)) }
            OutlinedTextField(
                taglineState.value,
                { taglineState.value = it },
                Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.explore_submit_tagline)) },
                singleLine = true,
            )
            PersonaDetailFields(
                PersonaType.CHARACTER,
                descriptionState.value,
                { descriptionState.value = it },
                personalityState.value,
                { personalityState.value = it },
                scenarioState.value,
                { scenarioState.value = it },
                true,
                greetingState.value,
                { greetingState.value = it },
                exampleDialogueState.value,
                { exampleDialogueState.value = it },
                true,
            )
            // The three callbacks edit the list in place: replace at an index, remove at an index,
            // and append an empty greeting for the user to fill.
            AltGreetingsEditor(
                altGreetings,
                { i, v -> altGreetings[i] = v },
                { altGreetings.removeAt(it) },
                { altGreetings.add("") },
            )
            // The raw text is kept for the field, while pickedTags is rebuilt from scratch on
            // every keystroke.
            OutlinedTextField(
                tagsText,
                { text ->
                    tagsText = text
                    pickedTags.clear()
                    // Tags are split on commas, trimmed, and empties dropped: "fox, cute,, " gives
                    // ["fox", "cute"]. Duplicates are kept.
                    pickedTags.addAll(text.split(',').map { it.trim() }.filter { it.isNotEmpty() })
                },
                Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.explore_submit_tags)) },
                singleLine = true,
            )
            // The editor returns a new rules value, which replaces the saved state whole.
            ModifierRulesEditor(rulesState.value, onRulesChange = { rulesState.value = it })
            // path is null because the wallpaper exists only as bytes in memory. Clearing simply
            // nulls those bytes.
            WallpaperPickerRow(
                path = null,
                onPick = ExploreSubmitWallpaperSetter(wallpaperBytesState),
                onClear = { wallpaperBytesState.value = null },
                bytes = wallpaperBytesState.value,
            )
            // The summary and review sections below mirror the current field values, so the user
            // sees what will be sent.
            ModifierRulesSummary(rulesState.value)
            CharacterReviewSections(
                descriptionState.value,
                personalityState.value,
                scenarioState.value,
                greetingState.value,
                exampleDialogueState.value,
                altGreetings,
            )
            // submittingState is set inside the click handler before the coroutine starts, so the
            // button greys out on the next recomposition. The button needs a non-blank name and
            // portrait bytes: a name of "  " keeps it disabled.
            Button(
                onClick = {
                    submittingState.value = true
                    errorState.value = null
                    scope.launch {
                        // The action does not return a value. It is given onSubmitted, errorState
                        // and submittingState, plus every field state, the tag list and the
                        // sign-in message.
                        ExploreSubmitAction(
                            signInRequired,
                            api,
                            altGreetings,
                            pickedTags,
                            onSubmitted,
                            errorState,
                            submittingState,
                            nameState,
                            taglineState,
                            descriptionState,
                            personalityState,
                            scenarioState,
                            greetingState,
                            exampleDialogueState,
                            rulesState,
                            masterBytesState,
                            wallpaperBytesState,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submittingState.value && nameState.value.isNotBlank() && masterBytesState.value != null,
            ) { Text(stringResource(Res.string.explore_submit_send)) }
            // The submission error sits under the button and is cleared at the start of each new
            // attempt.
            errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
