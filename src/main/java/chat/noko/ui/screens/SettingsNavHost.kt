package chat.noko.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_my_characters
import chat.noko.shared.resources.account_screen_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.shared.resources.settings_title
import chat.noko.ui.components.LocalBackLabel
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.screens.explore.ExploreDetailScreen
import chat.noko.ui.util.motionFadeIn
import chat.noko.ui.util.motionFadeOut

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import org.jetbrains.compose.resources.stringResource

/**
 * Settings as a structured navigation sub-graph. Pushed routes are modeled in the
 * [SettingsRoute] sealed interface and persisted via a `Saver`, so the sub-page survives
 * process death; system back pops one level here.
 */
private val settingsRouteJson = Json {
    // Ignoring unknown keys lets a saved stack still decode when its JSON carries fields the route
    // classes no longer have.
    ignoreUnknownKeys = true
    // The subtype tag field name is part of the saved string, so changing it stops earlier
    // snapshots from decoding.
    classDiscriminator = "kind"
}

/**
 * The whole stack is saved as one JSON string, root entry included, so restore rebuilds every
 * level in order.
 */
private val settingsStackSaver = Saver<SnapshotStateList<SettingsRoute>, String>(
    save = { settingsRouteJson.encodeToString(ListSerializer(SettingsRoute.serializer()), it.toList()) },
    restore = { raw ->
        settingsRouteJson.decodeFromString(ListSerializer(SettingsRoute.serializer()), raw)
            .let { restored ->
                // An empty snapshot still boots at the settings root.
                if (restored.isEmpty()) mutableStateListOf(SettingsRoute.Settings)
                else restored.toMutableStateList()
            }
    },
)

/**
 * Settings sub-navigation host. [deepLink] pushes a settings branch beyond the root, replacing
 * any deeper sub-page, then clears via [onDeepLinkConsumed]. [onOpenExplore] delegates the
 * switch to Explore to the caller.
 */
@Composable
fun SettingsNavHost(
    deepLink: SettingsDeepLink? = null,
    onDeepLinkConsumed: () -> Unit = {},
    onOpenExplore: () -> Unit = {},
) {
    // Invariant: index 0 is always the root and the stack is never empty, because pop and
    // popToRoot stop at size 1. That is what makes stack.last() and getOrNull(1) safe below. A
    // restored CharacterImport entry comes back without its bytes, since those are held by plain
    // remember, so it takes the pop-and-placeholder path.
    val stack = rememberSaveable(saver = settingsStackSaver) {
        mutableStateListOf<SettingsRoute>(SettingsRoute.Settings)
    }
    // The raw card bytes can't live in the (string-persisted) route stack, so they're held here
    // until CharacterImport pops.
    var pendingImportBytes by remember { mutableStateOf<ByteArray?>(null) }

    // Deep-link consumer: jump to a settings branch one step from the root, then clear.
    LaunchedEffect(deepLink) {
        when (deepLink) {
            SettingsDeepLink.CHARACTERS -> {
                // Clearing the link resets the effect key to null. Without it, a later identical
                // link would keep the same key and not run the effect again.
                stack.popToRoot(); stack.push(SettingsRoute.Personas(PersonaType.CHARACTER)); onDeepLinkConsumed()
            }
            SettingsDeepLink.PERSONAS -> {
                stack.popToRoot(); stack.push(SettingsRoute.Personas(PersonaType.PERSONA)); onDeepLinkConsumed()
            }
            SettingsDeepLink.BILLING_AND_USAGE -> {
                stack.popToRoot(); stack.push(SettingsRoute.UsageLimits); onDeepLinkConsumed()
            }
            is SettingsDeepLink.CHARACTER_IMPORT -> {
                // Bytes are set before the push so the importer sees them on its first composition
                // instead of popping itself. The Characters list sits under it, so closing it lands there.
                stack.popToRoot(); stack.push(SettingsRoute.Personas(PersonaType.CHARACTER))
                pendingImportBytes = deepLink.bytes; stack.push(SettingsRoute.CharacterImport); onDeepLinkConsumed()
            }
            null -> Unit
        }
    }

    // System back pops one level; enabled only when there is something to pop.
    PaneBackHandler(enabled = stack.size > 1) { stack.pop() }

    // Unknown keys are ignored and leave the stack unchanged.
    val navigateFromRoot: (String) -> Unit = { key ->
        // Settings root items use stable semantic keys; map them to destination routes.
        val target = when (key) {
            "account" -> SettingsRoute.Account
            "treatments" -> SettingsRoute.Treatments
            "usage_limits" -> SettingsRoute.UsageLimits
            "models" -> SettingsRoute.Models
            "appearance" -> SettingsRoute.Appearance
            "noko_polkit" -> SettingsRoute.Polkit
            "personas/PERSONA" -> SettingsRoute.Personas(PersonaType.PERSONA)
            "personas/CHARACTER" -> SettingsRoute.Personas(PersonaType.CHARACTER)
            "noko_labs" -> SettingsRoute.NokoLabs
            else -> null
        }
        if (target != null) {
            // Root items always replace any pushed level, so the branch sits at index 1, where
            // highlightKey reads it.
            stack.popToRoot(); stack.push(target)
        }
    }

    // One route → its screen, shared by both layouts below.
    val renderRoute: @Composable (SettingsRoute) -> Unit = { route ->
        when (route) {
            SettingsRoute.Settings -> SettingsScreen(onNavigate = navigateFromRoot)
            is SettingsRoute.Personas -> {
                // Only the characters list gets an importer callback. Passing null for personas
                // turns import off there.
                val type = route.type
                // Hand the picked card bytes to the importer.
                val openImporter: ((ByteArray) -> Unit)? = if (type == PersonaType.CHARACTER) {
                    { b -> pendingImportBytes = b; stack.push(SettingsRoute.CharacterImport) }
                } else null
                PersonaListScreen(
                    type = type,
                    onBack = { stack.pop() },
                    onEditPersona = { id -> stack.push(SettingsRoute.PersonaEdit(route.type, id)) },
                    onCreatePersona = { stack.push(SettingsRoute.PersonaEdit(route.type, null)) },
                    onOpenImporter = openImporter,
                )
            }
            is SettingsRoute.PersonaEdit -> PersonaEditScreen(
                type = route.type,
                editId = route.id,
                onBack = { stack.pop() },
            )
            SettingsRoute.Models -> ModelListScreen(onBack = { stack.pop() })
            SettingsRoute.Appearance -> AppearanceScreen(onBack = { stack.pop() })
            SettingsRoute.Polkit -> NokoPolkitScreen(onBack = { stack.pop() })
            SettingsRoute.NokoLabs -> NokoLabsScreen(onBack = { stack.pop() })
            SettingsRoute.Treatments -> TreatmentsScreen(onBack = { stack.pop() }, onOpenExplore = onOpenExplore)
            SettingsRoute.UsageLimits -> UsageLimitsScreen(onBack = { stack.pop() })
            SettingsRoute.Account -> AccountScreen(
                onBack = { stack.pop() },
                onMyCharacters = { stack.push(SettingsRoute.MyCharacters) },
                onSecurity = { stack.push(SettingsRoute.Security) },
                onUsageLimits = { stack.push(SettingsRoute.UsageLimits) },
            )
            SettingsRoute.Security -> SecurityScreen(
                onBack = { stack.pop() },
                // Sign-in-with-device: enter the approve-a-new-device pairing flow (own sub-screen).
                onLinkDevice = { stack.push(SettingsRoute.DeviceLink) },
            )
            // Approve a new device (pairing), reached from Account ▸ Security.
            SettingsRoute.DeviceLink -> DeviceLinkApproveScreen(onBack = { stack.pop() })
            // Account ▸ My Characters, pushed via the Settings stack.
            SettingsRoute.MyCharacters -> MyCharactersScreen(
                onBack = { stack.pop() },
                onOpenListing = { listingId -> stack.push(SettingsRoute.ExploreDetail(listingId)) },
            )

            // ExploreDetail reached from Account ▸ My Characters, reusing the Explore screen.
            // Pushing it here keeps My Characters under the detail, so back lands on My Characters.
            is SettingsRoute.ExploreDetail -> ExploreDetailScreen(
                listingId = route.id,
                onBack = { stack.pop() },
            )

            // The importer takes the pending bytes then pops itself.
            SettingsRoute.CharacterImport -> pendingImportBytes
                ?.let { CharacterImportScreen(bytes = it, onDone = { pendingImportBytes = null; stack.pop() }) }
                // No pending bytes (e.g. cleared before pop() was observed): pop and show a placeholder.
                // A page animating out after its own pop is no longer on top and pops nothing.
                ?: run {
                    LaunchedEffect(Unit) { if (stack.last() == SettingsRoute.CharacterImport) stack.pop() }
                    NokoLoadingBox()
                }
        }
    }

    // Expanded widths show the branch list permanently beside a pushed detail (a two-pane
    // settings view); the controller (stack) is unchanged. Compact keeps the slide.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // 840dp is the Material expanded-width breakpoint.
        if (maxWidth >= 840.dp) {
            // Starts as false until the preference emits, so the first frame animates.
            val reduce by SettingsManager.reduceMotion.collectAsState(false)
            val showDetail = stack.size > 1
            // Hold the last detail so the column fades without content-swapping mid-animation.
            var shownDetail by remember { mutableStateOf<SettingsRoute?>(null) }
            // shownDetail is only ever overwritten, never cleared. When the stack drops to the
            // root, the exit fade still draws the last detail instead of going blank.
            if (showDetail) shownDetail = stack.last()
            // The list takes the full width at the root and 360dp with a detail shown. With
            // reduced motion the zero-length tween makes it jump.
            val listWidth by animateDpAsState(
                if (showDetail) 360.dp else maxWidth,
                animationSpec = tween(if (reduce) 0 else 300),
            )
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.width(listWidth).fillMaxHeight()) {
                    // Highlight follows the branch at index 1, not the top entry. Security pushed
                    // over Account still marks the Account item.
                    SettingsScreen(onNavigate = navigateFromRoot, activeRoute = highlightKey(stack.getOrNull(1)))
                }
                // Width goes to zero while the list fills maxWidth, so the detail area only gains
                // room as the list shrinks.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = showDetail,
                        enter = motionFadeIn(reduce, durationMillis = 250),
                        exit = motionFadeOut(reduce, durationMillis = 150),
                    ) {
                        Row(Modifier.fillMaxSize()) {
                            VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                            Box(Modifier.weight(1f).fillMaxHeight()) {
                                // Only the top entry is drawn here. Levels between the branch and
                                // the top stay in the stack just for back navigation.
                                shownDetail?.let { route ->
                                    CompositionLocalProvider(
                                        LocalBackLabel provides backLabelFor(stack.getOrNull(stack.lastIndex - 1)),
                                    ) { renderRoute(route) }
                                }
                            }
                        }
                    }
                }
            }
        } else {

        val ms = MaterialTheme.motionScheme
        // Direction comes from depth alone. Equal depth, such as a deep link swapping one branch
        // for another, counts as forward. Slides move an eighth of the width, for example 50px on
        // a 400px-wide pane.
        val transitionSpec: AnimatedContentTransitionScope<Pair<Int, SettingsRoute>>.() -> ContentTransform = {
            val forward = targetState.first >= initialState.first
            val sign = if (forward) 1 else -1
            (slideInHorizontally(ms.defaultSpatialSpec()) { sign * it / 8 } +
                scaleIn(ms.defaultSpatialSpec(), initialScale = 0.92f) +
                fadeIn(ms.defaultEffectsSpec())) togetherWith
                (slideOutHorizontally(ms.defaultSpatialSpec()) { -sign * it / 8 } +
                    fadeOut(ms.fastEffectsSpec()))
        }
        // Keying on (depth, route) animates a push even when the same route appears again at
        // another depth, and supplies the depth used for direction.
        AnimatedContent(
            targetState = stack.size to stack.last(),
            transitionSpec = transitionSpec,
            label = "settings-nav",
        ) { (depth, route) ->
            // The pushed sub-page's back arrow names its parent (root screen / branch),
            // not the generic "Back".
            CompositionLocalProvider(
                LocalBackLabel provides backLabelFor(stack.getOrNull(depth - 2)),
            ) { renderRoute(route) }
        }
        }
    }
}

/**
 * Back label for a pushed page: names the page it returns to — the settings root, a branch,
 * or the Account root — or null for the generic label.
 */
@Composable
private fun backLabelFor(route: SettingsRoute?): String? = when (route) {
    SettingsRoute.Settings -> stringResource(Res.string.settings_title)
    SettingsRoute.Account -> stringResource(Res.string.account_screen_title)
    is SettingsRoute.Personas -> stringResource(
        if (route.type == PersonaType.CHARACTER) Res.string.persona_list_title_characters
        else Res.string.persona_list_title_personas,
    )
    SettingsRoute.Security -> stringResource(Res.string.account_security)
    SettingsRoute.MyCharacters -> stringResource(Res.string.account_my_characters)
    else -> null
}

// The grouped settings list is navigation: highlighting the item whose route is pushed keeps
// the branch the user is in selected on the wide two-pane layout.
private fun highlightKey(route: SettingsRoute?): String? = when (route) {
    // The root itself, or no pushed level, highlights nothing.
    null, SettingsRoute.Settings -> null
    is SettingsRoute.Personas -> "personas/" + route.type.name
    is SettingsRoute.PersonaEdit -> "personas/" + route.type.name
    SettingsRoute.Models -> "models"
    SettingsRoute.Appearance -> "appearance"
    SettingsRoute.Polkit -> "noko_polkit"
    SettingsRoute.NokoLabs -> "noko_labs"
    SettingsRoute.Treatments -> "treatments"
    // The importer is pushed from the characters list, so that item stays highlighted.
    SettingsRoute.CharacterImport -> "personas/CHARACTER"
    else -> "account"
}

private fun MutableList<SettingsRoute>.push(route: SettingsRoute) { add(route) }
/**
 * Never removes the root; popping at size 1 does nothing.
 */
private fun MutableList<SettingsRoute>.pop() { if (size > 1) removeAt(lastIndex) }
/**
 * Leaves exactly the root and is a no-op when already there.
 */
private fun MutableList<SettingsRoute>.popToRoot() { while (size > 1) removeAt(lastIndex) }
