/*
 * Checks that CharacterCodec.import accepts each supported character format and refuses files that
 * hold no character. The accepted formats are a JSON card, a PNG carrying the card in a text
 * chunk, a NokcCharacter file and a JSON list of simple cards. A small helper builds a minimal PNG
 * in memory so no fixture files are needed.
 */
package chat.noko.core

import chat.noko.core.CharacterCodec.ImportResult
import chat.noko.model.NokcCharacter
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.nokoJson
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.io.encoding.Base64
import org.junit.jupiter.api.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class CharacterCodecTest {
    /**
     * A card with the spec and data wrapper. mes_example is deliberately empty, so the test can
     * check that an empty example dialogue becomes null.
     */
    private val card = """{"spec":"chara_card_v2","data":{"name":"Mika","description":"A knight","personality":"brave",
        "scenario":"a castle","first_mes":"Halt!","mes_example":"","alternate_greetings":["Who goes there?"]}}"""

    /**
     * Writes the eight-byte PNG signature, then IHDR with 13 zero bytes, one tEXt chunk and IEND.
     * Each chunk's CRC field is written as zero.
     */
    private fun png(keyword: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        val data = DataOutputStream(out)
        // The chunk layout is a four-byte big-endian length, the type, the body, then four bytes
        // where the CRC goes.
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            data.write(type.toByteArray())
            data.write(body)
            data.writeInt(0)
        }
        chunk("IHDR", ByteArray(13))
        // ByteArray + 0 appends one zero byte, the separator the tEXt format puts between keyword
        // and text.
        chunk("tEXt", keyword.toByteArray() + 0 + text.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    @Test
    fun `character files of each format import`() {
        // A bare JSON card yields exactly one character; single() fails the test otherwise.
        val json = assertIs<ImportResult.Success>(CharacterCodec.import(card.toByteArray())).characters.single()
        assertEquals(
            listOf("Mika", "A knight", "brave", "a castle", "Halt!"),
            listOf(json.name, json.description, json.personality, json.scenario, json.greetingMessage),
        )
        assertEquals(null, json.exampleDialogue)
        assertEquals(listOf("Who goes there?"), json.alternateGreetings)
        // Plain JSON carries no picture, so the avatar is an empty array rather than null.
        assertEquals(0, json.avatarBytes.size)

        // The card is Base64-encoded under the "chara" keyword. The imported avatar must be the
        // whole PNG file, byte for byte.
        val picture = png("chara", Base64.encode(card.toByteArray()))
        val fromPng = assertIs<ImportResult.Success>(CharacterCodec.import(picture, "mika.png")).characters.single()
        assertEquals("Mika", fromPng.name)
        assertContentEquals(picture, fromPng.avatarBytes)

        // The avatar travels as Base64 of the single byte 7 and must decode back to [7].
        val nokc = NokcCharacter(
            PersonaEntry("x", PersonaType.CHARACTER, "Rin", scenario = "a lab", greetingMessage = "Yo"),
            avatarBase64 = Base64.encode(byteArrayOf(7)),
        )
        val fromNokc = assertIs<ImportResult.Success>(
            CharacterCodec.import(nokoJson.encodeToString(NokcCharacter.serializer(), nokc).toByteArray()),
        ).characters.single()
        assertEquals(listOf("Rin", "a lab", "Yo"), listOf(fromNokc.name, fromNokc.scenario, fromNokc.greetingMessage))
        assertContentEquals(byteArrayOf(7), fromNokc.avatarBytes)

        // A top-level JSON array yields one character per element. The second element has only a
        // name, which is enough to import.
        val v1List = """[{"name":"A","first_mes":"hi"},{"name":"B"}]"""
        assertEquals(
            listOf("A", "B"),
            assertIs<ImportResult.Success>(CharacterCodec.import(v1List.toByteArray())).characters.map { it.name },
        )
    }

    @Test
    fun `files that hold no character are refused`() {
        // The file is refused when it is not JSON at all, when the JSON has no name field, when
        // the PNG's text chunk uses another keyword, and when the chara chunk is not valid Base64.
        assertIs<ImportResult.Error>(CharacterCodec.import("hello".toByteArray()))
        assertIs<ImportResult.Error>(CharacterCodec.import("""{"title":"no name"}""".toByteArray()))
        assertIs<ImportResult.Error>(CharacterCodec.import(png("comment", "nothing")))
        assertIs<ImportResult.Error>(CharacterCodec.import(png("chara", "%%%")))
    }
}
