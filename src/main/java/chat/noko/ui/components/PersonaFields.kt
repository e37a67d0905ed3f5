package chat.noko.ui.components

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaType
import chat.noko.ui.platform.FilePicker
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

internal val imageExtensions = listOf("png", "jpg", "jpeg", "webp")

@Composable
fun PersonaAvatarNameFields(
    type: PersonaType,
    avatarFileName: String?,
    onPickAvatar: () -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
) {
    Surface(onClick = onPickAvatar, shape = CircleShape) {
        CircleImage(
            rememberStoredImage(avatarFileName),
            if (type == PersonaType.CHARACTER) Icons.Rounded.Face else Icons.Rounded.Person,
            96.dp,
            "Avatar",
        )
    }
    OutlinedTextField(name, onNameChange, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
}

@Composable
fun PersonaFormFields(
    type: PersonaType,
    avatarFileName: String?,
    onPickAvatar: () -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
) {
    PersonaAvatarNameFields(type, avatarFileName, onPickAvatar, name, onNameChange)
    OutlinedTextField(
        description,
        onDescriptionChange,
        Modifier.fillMaxWidth(),
        label = { Text("Description") },
        minLines = 3,
    )
}

@Composable
fun PersonaDetailFields(
    type: PersonaType,
    description: String,
    onDescriptionChange: (String) -> Unit,
    personality: String,
    onPersonalityChange: (String) -> Unit,
    scenario: String,
    onScenarioChange: (String) -> Unit,
    showGreeting: Boolean,
    greeting: String,
    onGreetingChange: (String) -> Unit,
    exampleDialogue: String,
    onExampleDialogueChange: (String) -> Unit,
    showExampleDialogue: Boolean,
) {
    OutlinedTextField(
        description,
        onDescriptionChange,
        Modifier.fillMaxWidth(),
        label = { Text("Description") },
        minLines = 3,
    )
    OutlinedTextField(
        personality,
        onPersonalityChange,
        Modifier.fillMaxWidth(),
        label = { Text("Personality") },
        minLines = 2,
    )
    OutlinedTextField(scenario, onScenarioChange, Modifier.fillMaxWidth(), label = { Text("Scenario") }, minLines = 2)
    if (showGreeting) OutlinedTextField(
        greeting,
        onGreetingChange,
        Modifier.fillMaxWidth(),
        label = { Text("Greeting") },
        minLines = 2,
    )
    if (showExampleDialogue) OutlinedTextField(
        exampleDialogue,
        onExampleDialogueChange,
        Modifier.fillMaxWidth(),
        label = { Text("Example dialogue") },
        minLines = 2,
    )
}

@Composable
fun AltGreetingsEditor(
    greetings: List<String>,
    onChange: (Int, String) -> Unit,
    onRemove: (Int) -> Unit,
    onAdd: () -> Unit,
) {
    Text("Alternate greetings", style = MaterialTheme.typography.titleSmall)
    greetings.forEachIndexed { index, text ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                text,
                { onChange(index, it) },
                Modifier.weight(1f),
                label = { Text("Greeting ${index + 2}") },
            )
            IconButton(onClick = { onRemove(index) }) { Icon(Icons.Rounded.Close, "Remove") }
        }
    }
    TextButton(onClick = onAdd) { Text("Add greeting") }
}

@Composable
fun CharacterReviewSections(
    description: String,
    personality: String,
    scenario: String,
    greeting: String,
    exampleDialogue: String,
    altGreetings: List<String>,
) {
    val sections = listOf(
        "Description" to description,
        "Personality" to personality,
        "Scenario" to scenario,
        "Greeting" to greeting,
        "Example dialogue" to exampleDialogue,
    ) +
        altGreetings.mapIndexed { i, g -> "Greeting ${i + 2}" to g }
    sections.filter { it.second.isNotBlank() }.forEach { (title, text) ->
        NokoSectionCard {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(text)
        }
    }
}

@Composable
fun WallpaperPickerRow(
    path: String?,
    onPick: suspend (ByteArray) -> Unit,
    onClear: () -> Unit,
    bytes: ByteArray? = null,
) {
    val scope = rememberCoroutineScope()
    Text("Wallpaper", style = MaterialTheme.typography.titleSmall)
    (rememberImageFromBytes(bytes) ?: rememberImageFromPath(path))?.let {
        Image(
            it,
            "Wallpaper",
            Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { scope.launch { FilePicker.pickFile(imageExtensions)?.let { onPick(it.data) } } },
        ) { Text("Pick") }
        if (path != null || bytes != null) TextButton(onClick = onClear) { Text("Remove") }
    }
}

/** "2/4 · Customize" over a progress bar; the last step is the review. */
@Composable
fun WizardStepHeader(step: Int, count: Int, labelCustomize: StringResource, labelReview: StringResource) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${step + 1}/$count · " + stringResource(if (step >= count - 1) labelReview else labelCustomize),
            style = MaterialTheme.typography.titleSmall,
        )
        LinearProgressIndicator(progress = { (step + 1f) / count }, modifier = Modifier.fillMaxWidth())
    }
}

/** Later steps slide in from the end, earlier ones from the start. */
@Composable
fun wizardStepTransition(): AnimatedContentTransitionScope<Int>.() -> ContentTransform {
    val slide = MaterialTheme.motionScheme.defaultSpatialSpec<IntOffset>()
    val fade = MaterialTheme.motionScheme.defaultEffectsSpec<Float>()
    return {
        val sign = if (targetState > initialState) 1 else -1
        (slideInHorizontally(
            slide,
        ) { sign * it / 4 } + fadeIn(
            fade,
        )) togetherWith (slideOutHorizontally(slide) { -sign * it / 4 } + fadeOut(fade))
    }
}
