/*
 * Turns imported bytes into a list of ImportedCharacter or an error. import picks the route: PNG
 * bytes go through pngTextChunks to find an embedded card, and anything else is parsed as JSON,
 * either one object or an array. Each object passes through fromObject, which sends objects with
 * an entry key to fromNokc and all others to fromCard. Any exception along the way becomes the
 * same generic error.
 */
package chat.noko.core

import chat.noko.model.NokcCharacter
import chat.noko.model.nokoJson
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Reads character files: `.nokc` exports, JSON character cards (V1 fields at the top, or V2/V3
 * under `data`) and PNG cards that carry such a card base64-encoded in a `ccv3` or `chara` text chunk.
 * The format is told from the bytes, not the name.
 */
object CharacterCodec {
    /**
     * The common shape that both the card route and the .nokc route produce.
     */
    class ImportedCharacter(
        val name: String,
        val description: String,
        val personality: String,
        val scenario: String,
        val greetingMessage: String?,
        val exampleDialogue: String?,
        val alternateGreetings: List<String>,
        /** The portrait; empty when the file has none. */
        val avatarBytes: ByteArray,
    )

    sealed interface ImportResult {
        class Success(val characters: List<ImportedCharacter>) : ImportResult
        class Error(val message: String) : ImportResult
        data object WrongPassphrase : ImportResult
    }

    private val pngSignature = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** Whether [data] starts with the PNG signature. */
    fun isPng(data: ByteArray) = data.size >= 8 && data.copyOf(8).contentEquals(pngSignature)

    /**
     * Never throws: JSON, base64 and decoding failures are all caught below and returned as Error.
     */
    fun import(data: ByteArray, fileName: String? = null): ImportResult = try {
        val characters = if (isPng(data)) {
            // ccv3 is preferred over chara when a picture carries both.
            val card = pngTextChunks(data).let { it["ccv3"] ?: it["chara"] }
                ?: return ImportResult.Error("This picture holds no character card")
            // The whole PNG becomes the avatar, so a picture card keeps its image.
            listOfNotNull(
                fromCard(nokoJson.parseToJsonElement(Base64.decode(card.trim()).decodeToString()).jsonObject, data),
            )
        } else {
            // A leading byte-order mark is dropped before parsing. An array imports several
            // characters and skips those without a usable name; a bare string or number gives an
            // empty list.
            when (val json = nokoJson.parseToJsonElement(data.decodeToString().trimStart('\uFEFF'))) {
                is JsonArray -> json.mapNotNull { fromObject(it.jsonObject) }
                is JsonObject -> listOfNotNull(fromObject(json))
                else -> emptyList()
            }
        }
        // An empty result, such as an array whose objects all lack a name, is reported as an error
        // rather than as an empty success.
        if (characters.isEmpty()) ImportResult.Error(
            "Unrecognized character file",
        ) else ImportResult.Success(characters)
    } catch (e: Exception) {
        ImportResult.Error("Unrecognized character file")
    }

    /**
     * Only the presence of an entry key selects the .nokc route; if such an object fails to decode
     * as NokcCharacter, the exception fails the whole import.
     */
    private fun fromObject(obj: JsonObject): ImportedCharacter? =
        if ("entry" in obj) fromNokc(nokoJson.decodeFromJsonElement(NokcCharacter.serializer(), obj))
        else fromCard(obj, ByteArray(0))

    private fun fromNokc(nokc: NokcCharacter): ImportedCharacter = with(nokc.entry) {
        ImportedCharacter(
            name,
            description,
            personality,
            scenario,
            greetingMessage,
            exampleDialogue,
            alternateGreetings,
            nokc.avatarBase64?.let { Base64.decode(it) } ?: ByteArray(0),
        )
    }

    private fun fromCard(card: JsonObject, avatar: ByteArray): ImportedCharacter? {
        // V2 and V3 cards nest their fields under data; V1 cards keep them at the top, so the
        // object itself is used.
        val fields = (card["data"] as? JsonObject) ?: card
        // Non-string values, such as a numeric name or a null, count as missing.
        fun text(key: String): String? = (fields[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A missing or blank name rejects the card, which is what filters plain JSON that is not a
        // card.
        val name = text("name")?.takeIf { it.isNotBlank() } ?: return null
        // Greeting and example dialogue become null when blank, while the other texts default to
        // empty; non-string alternate greetings are skipped.
        return ImportedCharacter(
            name = name,
            description = text("description").orEmpty(),
            personality = text("personality").orEmpty(),
            scenario = text("scenario").orEmpty(),
            greetingMessage = text("first_mes")?.takeIf { it.isNotBlank() },
            exampleDialogue = text("mes_example")?.takeIf { it.isNotBlank() },
            alternateGreetings = (fields["alternate_greetings"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.content },
            avatarBytes = avatar,
        )
    }

    /** The keyword → text pairs of a PNG's tEXt chunks. */
    private fun pngTextChunks(png: ByteArray): Map<String, String> {
        // Starts after the 8-byte signature, which import has already checked with isPng.
        val input = DataInputStream(ByteArrayInputStream(png, 8, png.size - 8))
        val chunks = mutableMapOf<String, String>()
        // Twelve bytes is the smallest chunk (length, type, CRC), so a truncated tail ends the
        // loop instead of throwing.
        while (input.available() >= 12) {
            val length = input.readInt()
            val type = String(input.readNBytes(4), Charsets.US_ASCII)
            // readNBytes returns fewer bytes if the data runs out, so a cut-off chunk gives a
            // short body rather than an exception.
            val body = input.readNBytes(length)
            input.readInt() // CRC
            if (type == "tEXt") {
                // A tEXt body is a keyword, a zero byte, then the text, both Latin-1; a body with
                // no zero byte (-1) or an empty keyword (0) is skipped.
                val zero = body.indexOf(0)
                // A repeated keyword keeps the text of the later chunk.
                if (zero > 0) chunks[String(body, 0, zero, Charsets.ISO_8859_1)] = String(
                    body,
                    zero + 1,
                    body.size - zero - 1,
                    Charsets.ISO_8859_1,
                )
            }
            if (type == "IEND") break
        }
        return chunks
    }
}

