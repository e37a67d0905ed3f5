package chat.noko.core.api

import chat.noko.core.CharacterCodec
import chat.noko.model.ModifierConstraint
import chat.noko.model.nokoJson
import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** What a character submission to Explore says about the character. */
@Serializable
data class SubmitMeta(
    val name: String,
    val tagline: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val defaultGreeting: String,
    val exampleDialogue: String,
    val altGreetings: List<String>,
    val tags: List<String>,
    val requiredModifiers: List<ModifierConstraint>,
    val blockedModifiers: List<String>,
)

/** One Explore listing; the image paths are on the same server. */
@Serializable
data class ExploreListing(
    val id: String,
    val status: String,
    val meta: SubmitMeta,
    val imageUrl: String? = null,
    val wallpaperUrl: String? = null,
)

/** The type of a picture's bytes: a PNG by its signature, else a JPEG. */
internal fun imageMime(bytes: ByteArray) = if (CharacterCodec.isPng(bytes)) "image/png" else "image/jpeg"

@Serializable
private data class ImagePart(val mime: String, val data: String)

@Serializable
private data class Submission(val meta: SubmitMeta, val master: ImagePart, val wallpaper: ImagePart? = null)

@Serializable
private data class SubmitAnswer(val id: String, val status: String)

/** The Explore catalogue: submit a character, list listings, fetch one. */
class ExploreApi {
    /** Submits a character with its portrait; returns the new listing's id. */
    suspend fun submit(
        access: String,
        meta: SubmitMeta,
        master: ByteArray,
        masterMime: String,
        wallpaper: ByteArray?,
    ): String {
        val body = Submission(
            meta,
            ImagePart(masterMime, Base64.encode(master)),
            wallpaper?.let { ImagePart(imageMime(it), Base64.encode(it)) },
        )
        val answer = ApiClient.call(
            "POST",
            "/v1/explore/submissions",
            access,
            nokoJson.encodeToString(Submission.serializer(), body),
        )
        return nokoJson.decodeFromString(SubmitAnswer.serializer(), answer).id
    }

    suspend fun listings(): List<ExploreListing> =
        nokoJson.decodeFromString(
            ListSerializer(ExploreListing.serializer()),
            ApiClient.call("GET", "/v1/explore/listings"),
        )

    suspend fun myListings(access: String): List<ExploreListing> =
        nokoJson.decodeFromString(
            ListSerializer(ExploreListing.serializer()),
            ApiClient.call("GET", "/v1/explore/mine", access),
        )

    suspend fun listing(id: String): ExploreListing =
        nokoJson.decodeFromString(ExploreListing.serializer(), ApiClient.call("GET", "/v1/explore/listings/$id"))

    /** A listing picture, from its path on the server. */
    suspend fun image(path: String): ByteArray = ApiClient.bytes(path)
}
