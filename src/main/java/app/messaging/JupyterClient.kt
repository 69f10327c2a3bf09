/*
 * Builds Jupyter protocol requests, signs and encodes them through the codec, and hands them to
 * the transport, returning a ReplyStream for each one. Incoming frames are decoded only after
 * startListening installs onRawMessage as the transport handler. Each decoded message is offered
 * to the router first and is emitted on the shared flow only when no stream claims it. The
 * suspending helpers close their streams with use, and close shuts down the router's streams
 * before the transport.
 */
package app.messaging

import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.JupyterMessage.Companion.string
import com.altatix.jupyter.KernelChannel
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/**
 * Client for a Jupyter kernel. Requests are signed and sent over the transport; replies are
 * routed to the stream of the request they answer, and all other messages go to [messages].
 */
class JupyterClient(
    private val transport: ChannelListener,
    signingKey: String,
    private val sessionId: String = UUID.randomUUID().toString(),
) : AutoCloseable {
    private val codec = MessageCodec(MessageSigner(signingKey))
    private val router = ReplyRouter()
    /**
     * With no replay, messages emitted while nobody collects are not kept for later collectors;
     * once 1,024 are buffered for a slow collector, the oldest are dropped, so tryEmit never
     * suspends.
     */
    private val mutableMessages = MutableSharedFlow<ChannelMessage>(
        replay = 0,
        extraBufferCapacity = 1_024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val parseErrors = AtomicLong()

    /** All received messages not claimed by an open correlated reply stream. */
    val messages: SharedFlow<ChannelMessage> = mutableMessages

    /**
     * Until this runs, onRawMessage is not the transport's handler, so nothing reaches the router
     * or the messages flow.
     */
    fun startListening() {
        transport.setHandler(::onRawMessage)
    }

    fun sendMessage(
        channel: KernelChannel,
        messageType: String,
        content: ObjectNode = nodeFactory.objectNode(),
    ): ReplyStream = dispatch(channel, messageType, content, expectsReply = true)

    /** Sends a comm_msg on the shell channel; no reply is expected. */
    fun sendCommMessage(commId: String, data: ObjectNode): ReplyStream =
        dispatch(
            channel = KernelChannel.SHELL,
            messageType = "comm_msg",
            content = nodeFactory.objectNode()
                .put("comm_id", commId)
                .set("data", data),
            expectsReply = false,
        )

    fun execute(
        code: String,
        silent: Boolean = false,
        storeHistory: Boolean = true,
        userExpressions: Map<String, String> = emptyMap(),
        stopOnError: Boolean = true,
    ): ReplyStream {
        val content = nodeFactory.objectNode()
            .put("code", code)
            .put("silent", silent)
            .put("store_history", storeHistory)
            .put("allow_stdin", false)
            .put("stop_on_error", stopOnError)
        // The object is always added; with an empty map it is sent as an empty user_expressions
        // object.
        val expressions = content.putObject("user_expressions")
        for ((name, expression) in userExpressions) expressions.put(name, expression)
        return sendMessage(KernelChannel.SHELL, "execute_request", content)
    }

    /**
     * Repeats the probe until the kernel replies or its total timeout expires.
     */
    suspend fun requestKernelInfo(
        totalTimeout: Duration,
        probeInterval: Duration = 1.seconds,
    ): JupyterMessage? = withTimeout(totalTimeout) {
        // Each pass sends a fresh probe and closes its stream before checking. When totalTimeout
        // runs out, withTimeout throws instead of returning null. For example, with 5 seconds
        // total and the default 1-second interval, about five probes are sent.
        var reply: JupyterMessage? = null
        while (reply == null) {
            val replyBatch = mutableListOf<ChannelMessage>()
            sendMessage(KernelChannel.SHELL, "kernel_info_request").use { stream ->
                withTimeoutOrNull(probeInterval) { stream.messages.toList(replyBatch) }
            }
            // The batch keeps what arrived within probeInterval even when the stream has not
            // completed, such as a reply whose idle status comes late; with no reply in it, another
            // probe is sent.
            reply = replyBatch.firstOrNull { it.channel == KernelChannel.SHELL && it.message.type == "kernel_info_reply" }?.message
        }
        reply
    }

    suspend fun interrupt(timeout: Duration): Boolean =
        awaitStatusReply(sendMessage(KernelChannel.CONTROL, "interrupt_request"), timeout)

    suspend fun shutdown(timeout: Duration): Boolean =
        awaitStatusReply(
            sendMessage(
                KernelChannel.CONTROL,
                "shutdown_request",
                nodeFactory.objectNode().put("restart", false),
            ),
            timeout,
        )

    /**
     * The router's streams are closed first, then the transport.
     */
    override fun close() {
        router.closeAll()
        transport.close()
    }

    /**
     * Only a control-channel message whose type ends in _reply counts. A status of ok or an empty
     * status string gives true. A timeout or any other status gives false, and use closes the
     * stream in every case.
     */
    private suspend fun awaitStatusReply(stream: ReplyStream, timeout: Duration): Boolean = stream.use {
        val reply = withTimeoutOrNull(timeout) {
            stream.messages.firstOrNull { it.channel == KernelChannel.CONTROL && it.message.type.endsWith("_reply") }
        }
        reply?.message?.run {
            val status = content.string("status")
            status == "ok" || status.isEmpty()
        } ?: false
    }

    private fun dispatch(
        channel: KernelChannel,
        messageType: String,
        content: ObjectNode,
        expectsReply: Boolean,
    ): ReplyStream {
        val message = JupyterMessage.create(messageType, sessionId, content)
        // The reply queue is registered before the frames go out, so a reply that arrives right
        // after the send already has a queue to be routed to.
        val replyQueue = router.register(message.id)
        transport.dispatch(channel, codec.encode(message))
        // The caller owns the returned stream and must close it to release its router
        // registration.
        return ReplyStream(message.id, channel, replyQueue, router, expectsReply)
    }

    private fun onRawMessage(channel: KernelChannel, frames: List<ByteArray>) {
        val decoded = try {
            codec.decode(frames)
        } catch (_: WireFormatException) {
            // Undecodable frames are counted and dropped.
            parseErrors.incrementAndGet()
            return
        }

        val channelMessage = ChannelMessage(channel, decoded)
        // route returns true when a registered stream took the message. Unclaimed messages go to
        // the shared flow, and tryEmit's result is not checked.
        if (!router.route(channelMessage)) mutableMessages.tryEmit(channelMessage)
    }

    private companion object {
        /**
         * The shared Jackson factory builds every request's content object.
         */
        val nodeFactory: JsonNodeFactory = JsonNodeFactory.instance
    }
}
