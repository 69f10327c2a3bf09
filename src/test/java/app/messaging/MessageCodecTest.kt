/*
 * Checks MessageCodec, which turns a JupyterMessage into signed wire frames and back. As these
 * tests lay them out, the frames are the identities, the <IDS|MSG> delimiter, a MessageSigner
 * signature over the four JSON parts, then header, parent header, metadata and content, then the
 * buffers. Decoding throws WireFormatException for a missing delimiter, too few parts, a bad
 * signature or unreadable JSON, while JSON that is not an object becomes an empty object.
 */
package app.messaging

import com.altatix.jupyter.JupyterMessage
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.node.JsonNodeFactory

class MessageCodecTest {
    private val signer = MessageSigner("key")
    private val codec = MessageCodec(signer)
    private val nodes = JsonNodeFactory.instance
    /**
     * Every part is filled, with two identities and one buffer, so the round trip covers each
     * kind; encoded it gives 9 frames.
     */
    private val message = JupyterMessage.create("execute_request", "session", nodes.objectNode().put("code", "1"))
        .copy(
            parentHeader = nodes.objectNode().put("msg_id", "parent"),
            metadata = nodes.objectNode().put("m", true),
            buffers = listOf(byteArrayOf(1, 2)),
            identities = listOf("a".toByteArray(), "b".toByteArray()),
        )

    @Test
    fun `encode then decode keeps every part`() {
        val decoded = codec.decode(codec.encode(message))
        assertEquals(listOf(message.header, message.parentHeader, message.metadata, message.content),
            listOf(decoded.header, decoded.parentHeader, decoded.metadata, decoded.content))
        assertArrayEquals(message.buffers.toTypedArray(), decoded.buffers.toTypedArray())
        assertArrayEquals(message.identities.toTypedArray(), decoded.identities.toTypedArray())
    }

    @Test
    fun `unreadable frames throw WireFormatException`() {
        val frames = codec.encode(message)
        // Identities a, b, then the delimiter at index 2.
        assertThrows<WireFormatException> { codec.decode(frames.filterIndexed { index, _ -> index != 2 }) }
        // Seven of the nine frames stop after the metadata, leaving no content part.
        assertThrows<WireFormatException> { codec.decode(frames.take(7)) }
        // A signer with another key computes a signature that differs from the encoded one.
        assertThrows<WireFormatException> { MessageCodec(MessageSigner("other")).decode(frames) }
        val notJson = listOf("{}", "{}", "not json", "{}").map(String::toByteArray)
        // The parts are correctly signed, so only the unparsable third part, the metadata, makes
        // decode fail.
        assertThrows<WireFormatException> { codec.decode(signed(notJson)) }
    }

    @Test
    fun `a JSON part that is not an object becomes an empty object`() {
        // An array header and a JSON null parent header both read as empty objects, while the
        // content still parses.
        val parts = listOf("[1]", "null", "{}", "{\"a\":1}").map(String::toByteArray)
        val decoded = codec.decode(signed(parts))
        assertTrue(decoded.header.isEmpty && decoded.parentHeader.isEmpty)
        assertEquals(1, decoded.content.path("a").asInt())
    }

    @Test
    fun `signatures are checked case-insensitively, and not at all with an empty key`() {
        val frames = codec.encode(message).toMutableList()
        // Index 3 is the signature, after two identities and the delimiter; its uppercased text
        // must still verify.
        frames[3] = String(frames[3]).uppercase().toByteArray()
        assertEquals(message.header, codec.decode(frames).header)

        // An empty key signs nothing: encode writes an empty signature frame, and decode accepts
        // frames signed with another key.
        val unsigned = MessageCodec(MessageSigner(""))
        val plain = unsigned.encode(message)
        assertEquals(0, plain[3].size)
        assertEquals(message.header, unsigned.decode(codec.encode(message)).header)
    }

    /** Frames of a message with no identities whose four [parts] are signed with the test key. */
    private fun signed(parts: List<ByteArray>) =
        listOf("<IDS|MSG>".toByteArray(), signer.sign(parts).toByteArray()) + parts
}
