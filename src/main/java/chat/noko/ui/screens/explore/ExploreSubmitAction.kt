/*
 * Uploads the submit form as one card once a fresh sign-in token is available. Without a token it
 * shows the sign-in message and stops. Otherwise it reads every form state, trims it, and packs it
 * into the submission metadata. It then sends that metadata with the master image and any
 * wallpaper, and calls the success callback. Whatever happens, the submitting flag ends up false.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.api.ExploreApi
import chat.noko.core.api.SubmitMeta
import chat.noko.core.api.humanizeException
import chat.noko.core.api.imageMime
import chat.noko.core.auth.AuthManager
import chat.noko.ui.components.ModifierRules

/**
 * Submits the authored + cropped card. The character-PNG master is required; the optional wallpaper is
 * forwarded alongside it. Any failure during the upload is shown through [humanizeException].
 */
internal suspend fun ExploreSubmitAction(
    signInRequired: String,
    api: ExploreApi,
    altGreetings: SnapshotStateList<String>,
    pickedTags: SnapshotStateList<String>,
    onSubmitted: () -> Unit,
    errorState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    taglineState: MutableState<String>,
    descriptionState: MutableState<String>,
    personalityState: MutableState<String>,
    scenarioState: MutableState<String>,
    greetingState: MutableState<String>,
    exampleDialogueState: MutableState<String>,
    rulesState: MutableState<ModifierRules>,
    masterBytesState: MutableState<ByteArray?>,
    wallpaperBytesState: MutableState<ByteArray?>,
) {
    val access = AuthManager.ensureFreshAccess()
    // This early return happens before the try block, so the finally clause does not run here and
    // the submitting flag has to be cleared by hand.
    if (access == null) {
        errorState.value = signInRequired
        submittingState.value = false
        return
    }
    try {
        val name = nameState.value.trim()
        val tagline = taglineState.value.trim()
        val description = descriptionState.value.trim()
        val personality = personalityState.value.trim()
        val scenario = scenarioState.value.trim()
        val greeting = greetingState.value.trim()
        val exampleDialogue = exampleDialogueState.value.trim()
        // Alternate greetings are trimmed and blank ones are removed, so ["  hi ", " "] becomes
        // ["hi"].
        val altGreetings = altGreetings.map { it.trim() }.filter { it.isNotBlank() }
        val tags = pickedTags.toList()
        val required = rulesState.value.required
        val blocked = rulesState.value.blocked
        val meta = SubmitMeta(
            name = name,
            tagline = tagline,
            description = description,
            personality = personality,
            scenario = scenario,
            defaultGreeting = greeting,
            exampleDialogue = exampleDialogue,
            altGreetings = altGreetings,
            tags = tags,
            requiredModifiers = required,
            blockedModifiers = blocked,
        )
        // If no master image is set, this line throws and the catch below shows it as an error
        // message.
        val master = masterBytesState.value!!
        val wallpaper = wallpaperBytesState.value
        // The MIME type comes only from the master bytes.
        api.submit(access, meta, master, imageMime(master), wallpaper)
        // This callback runs only when submit returns without throwing.
        onSubmitted()
    } catch (e: Throwable) {
        errorState.value = humanizeException(e)
    } finally {
        // The flag is cleared after both success and failure.
        submittingState.value = false
    }
}
