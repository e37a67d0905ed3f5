package chat.noko.model

/** Default instruction used to continue the last message. */
const val DEFAULT_CONTINUE_NUDGE =
    "Continue your last message without repeating its original content."

/** Stable id of the built-in preset. */
const val PRESET_ID_DEFAULT = "default"

/** Reply length options. */
const val REPLY_LENGTH_AUTO = "auto"
/**
 * These two are the reply_length modifier's catalog options; REPLY_LENGTH_AUTO is not among them.
 */
const val REPLY_LENGTH_SHORT = "short"
const val REPLY_LENGTH_LONG = "long"

/**
 * The only model bound to the default preset, so isModelSupportedByPreset returns false for any
 * other model id there.
 */
const val MODEL_ID_YUME = "yume"

/**
 * Preset → supported model bindings. A preset absent from this map is
 * unrestricted.
 */
val PRESET_SUPPORTED_MODELS: Map<String, Set<String>> = mapOf(
    PRESET_ID_DEFAULT to setOf(MODEL_ID_YUME)
)

/** True when [presetId] may generate on [modelId] (see PRESET_SUPPORTED_MODELS). */
fun isModelSupportedByPreset(modelId: String, presetId: String): Boolean =
    PRESET_SUPPORTED_MODELS[presetId]?.contains(modelId) ?: true

/** The built-in prompt presets. */
fun builtInPresets(): List<PromptPreset> = listOf(
    PromptPreset(id = PRESET_ID_DEFAULT, label = "Default")
)

/** The `default` preset ([builtInPresets]'s first entry). */
fun defaultPromptPreset(): PromptPreset = builtInPresets().first()

/** A prompt preset the server builds its system prompt from. */
data class PromptPreset(val id: String, val label: String)
