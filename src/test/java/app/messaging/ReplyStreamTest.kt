/*
 * Tests when a ReplyStream ends and which messages ReplyRouter claims. Each stream is built on
 * what router.register returns for the id request; messages whose parent msg_id is request are
 * routed before the stream is read, and the result is read back as channel:type strings. A shell
 * request expecting a reply ends once both its reply and an idle status have arrived, a control
 * request ends on its reply, and a stream expecting no reply ends on idle; messages routed after
 * the end are not delivered.
 */
package app.messaging

import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.KernelChannel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.node.JsonNodeFactory

class ReplyStreamTest {
    private val router = ReplyRouter()
    private val nodes = JsonNodeFactory.instance

    /**
     * Every fake message carries execution_state idle, so any status message counts as idle; the
     * parent msg_id ties it to a request.
     */
    private fun message(channel: KernelChannel, type: String, parentId: String = "request") = ChannelMessage(
        channel,
        JupyterMessage.create(type, "session", nodes.objectNode().put("execution_state", "idle"))
            .copy(parentHeader = nodes.objectNode().put("msg_id", parentId)),
    )

    private val reply = message(KernelChannel.SHELL, "execute_reply")
    private val output = message(KernelChannel.IOPUB, "stream")
    private val idle = message(KernelChannel.IOPUB, "status")

    /** The types a stream gives when [messages] are routed to it before it is read. */
    private fun streamed(channel: KernelChannel, expectsReply: Boolean, vararg messages: ChannelMessage): List<String> {
        val stream = ReplyStream("request", channel, router.register("request"), router, expectsReply)
        messages.forEach(router::route)
        return runBlocking { stream.messages.toList() }.map { "${it.channel}:${it.message.type}" }
    }

    @Test
    fun `a shell request's stream waits for both its reply and the idle status`() {
        // The trailing output after both reply and idle is not delivered.
        assertEquals(listOf("SHELL:execute_reply", "IOPUB:stream", "IOPUB:status"),
            streamed(KernelChannel.SHELL, true, reply, output, idle, output))
        // With idle first, output keeps flowing until the reply ends the stream.
        assertEquals(listOf("IOPUB:status", "IOPUB:stream", "SHELL:execute_reply"),
            streamed(KernelChannel.SHELL, true, idle, output, reply, output))
    }

    @Test
    fun `a control request's stream ends on its reply`() {
        // The idle status after the control reply is not delivered.
        assertEquals(listOf("CONTROL:interrupt_reply"),
            streamed(KernelChannel.CONTROL, true, message(KernelChannel.CONTROL, "interrupt_reply"), idle))
    }

    @Test
    fun `a stream that expects no reply ends on idle`() {
        // The reply after idle is dropped, since this stream ended on idle.
        assertEquals(listOf("IOPUB:stream", "IOPUB:status"), streamed(KernelChannel.SHELL, false, output, idle, reply))
    }

    @Test
    fun `route claims only messages of a registered parent`() {
        router.register("request")
        // An empty parent id matches no registration, so route reports the message unclaimed.
        assertFalse(router.route(message(KernelChannel.IOPUB, "stream", parentId = "")))
        assertTrue(router.route(output))
        // Once unregistered, the same message is no longer claimed.
        router.unregister("request")
        assertFalse(router.route(output))
    }
}
