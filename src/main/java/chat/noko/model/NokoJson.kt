package chat.noko.model

import kotlinx.serialization.json.Json

/** The app's one JSON configuration, for files and the wire alike. */
val nokoJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
