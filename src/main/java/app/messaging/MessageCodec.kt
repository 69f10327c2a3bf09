package app.messaging

import com.altatix.jupyter.JupyterMessage
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Translates Jupyter messages to and from the frames a ZeroMQ socket carries.
 *
 * One message is, in order: the routing identities; the `<IDS|MSG>` delimiter parting them from
 * what follows; the HMAC signature; then the header, parent header, metadata and content as JSON,
 * and as many raw buffer frames as the message carries.
 */
class MessageCodec(
    private val signer: MessageSigner,
) {
    /** One message as the separate frames a socket sends together. */
    fun encode(message: JupyterMessage): List<ByteArray> {
        // Serialized once, so the signature covers exactly the bytes that are sent. Buffers are
        // not signed.
        val parts =
            listOf(message.header, message.parentHeader, message.metadata, message.content)
                .map(mapper::writeValueAsBytes)
        return message.identities +
            delimiter +
            signer.sign(parts).toByteArray(Charsets.US_ASCII) +
            parts +
            message.buffers
    }

    /** The message [frames] carry, after the signature over it checks out. */
    fun decode(frames: List<ByteArray>): JupyterMessage {
        // The first frame equal to the delimiter ends the identities.
        val delimiterIndex = frames.indexOfFirst { it.contentEquals(delimiter) }
        if (delimiterIndex < 0) {
            throw WireFormatException("No <IDS|MSG> delimiter among ${frames.size} frames")
        }
        // The delimiter, the signature and four parts take six frames. With two identities the
        // delimiter is at index 2, so at least 8 frames are needed.
        if (frames.size < delimiterIndex + 6) {
            throw WireFormatException("A message needs a signature and four parts after the delimiter")
        }

        val signature = String(frames[delimiterIndex + 1], Charsets.US_ASCII)
        val parts = frames.subList(delimiterIndex + 2, delimiterIndex + 6)
        // Checked against the raw bytes before any parsing. Buffer frames are outside the
        // signature.
        if (!signer.verify(signature, parts)) {
            throw WireFormatException("The message's signature is not the connection key's")
        }

        val (header, parentHeader, metadata, content) =
            parts.map { part ->
                val node =
                    try {
                        mapper.readTree(part)
                    } catch (error: Exception) {
                        throw WireFormatException("A part of the message is not JSON: ${error.message}")
                    }
                // JSON that is not an object, such as `null` or an array, becomes an empty object
                // instead of an error.
                node.objectNode()
            }

        // Frames before the delimiter are the identities. Frames after the four parts are the
        // buffers, and there may be none.
        return JupyterMessage(
            header = header,
            parentHeader = parentHeader,
            metadata = metadata,
            content = content,
            buffers = frames.drop(delimiterIndex + 6),
            identities = frames.take(delimiterIndex),
        )
    }

    private fun JsonNode.objectNode(): ObjectNode = this as? ObjectNode ?: mapper.createObjectNode()

    private companion object {
        val delimiter = "<IDS|MSG>".toByteArray(Charsets.US_ASCII)
        val mapper = JsonMapper.builder().build()
    }
}
