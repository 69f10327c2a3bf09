package app.messaging

import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.JupyterMessage.Companion.string
import com.altatix.jupyter.KernelChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The channel messages belonging to one request: everything the kernel sends up through its
 * reply on the request channel and, for a shell request, the idle status on iopub.
 *
 * [messages] ends once both have been seen or the queue closes, and ending it unregisters the
 * stream from the [ReplyRouter]. A stream that expects no reply waits for the idle status alone.
 */
class ReplyStream(
    val parentId: String,
    private val channel: KernelChannel,
    private val replies: ReceiveChannel<ChannelMessage>,
    private val router: ReplyRouter,
    private val expectsReply: Boolean,
) : AutoCloseable {
    val messages: Flow<ChannelMessage> =
        flow {
            // With no reply expected, the reply condition starts met, so only the idle status can
            // end the stream.
            var replySeen = !expectsReply
            // Only a shell request waits for the idle status on iopub; on other channels the reply
            // alone ends the stream.
            var idleSeen = channel != KernelChannel.SHELL
            try {
                for (message in replies) {
                    // Emitted before the checks, so the reply and the idle status that end the
                    // stream still reach the collector.
                    emit(message)
                    if (message.channel == channel && message.message.type.endsWith("_reply")) {
                        replySeen = true
                    }
                    if (
                        message.channel == KernelChannel.IOPUB &&
                        message.message.type == "status" &&
                        message.message.content.string("execution_state") == "idle"
                    ) {
                        idleSeen = true
                    }
                    if (replySeen && idleSeen) {
                        break
                    }
                }
            } finally {
                // Runs on break, on the queue closing and on the collector cancelling, so the
                // router entry is always removed once collection ends.
                close()
            }
        }

    override fun close() {
        router.unregister(parentId)
    }
}
