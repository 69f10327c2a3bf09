/*
 * Holds one Jupyter wire-protocol message as four JSON objects plus raw buffers and routing
 * identities. create fills a new header with a random UUID id, the type, username, session,
 * current time and protocol version. The id, type and parentId accessors read these values back
 * through the string helper.
 */
package com.altatix.jupyter

import java.time.Instant
import java.util.UUID
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/**
 * The generated equals and hashCode compare the byte arrays by identity, not by content.
 */
@Suppress("ArrayInDataClass")
data class JupyterMessage(
    val header: ObjectNode,
    val parentHeader: ObjectNode,
    val metadata: ObjectNode,
    val content: ObjectNode,
    val buffers: List<ByteArray> = emptyList(),
    val identities: List<ByteArray> = emptyList(),
) {
    val id: String
        get() = header.string("msg_id")

    val type: String
        get() = header.string("msg_type")

    /**
     * This is empty when the message has no parent header, as with the default from create.
     */
    val parentId: String
        get() = parentHeader.string("msg_id")

    companion object {
        const val VERSION = "5.3"
        private val NODES = JsonNodeFactory.instance

        fun create(
            msgType: String,
            session: String,
            content: ObjectNode = NODES.objectNode(),
            username: String = "wtfcode",
            parentHeader: ObjectNode = NODES.objectNode(),
        ): JupyterMessage {
            // Instant.toString gives an ISO-8601 UTC timestamp.
            val header =
                NODES.objectNode()
                    .put("msg_id", UUID.randomUUID().toString())
                    .put("msg_type", msgType)
                    .put("username", username)
                    .put("session", session)
                    .put("date", Instant.now().toString())
                    .put("version", VERSION)
            return JupyterMessage(
                header = header,
                parentHeader = parentHeader,
                metadata = NODES.objectNode(),
                content = content,
            )
        }

        fun JsonNode.string(key: String): String {
            val node = path(key)
            // path returns a missing node rather than null, so absent keys and non-string values
            // both give an empty string.
            return if (node.isString) node.stringValue() else ""
        }
    }
}
