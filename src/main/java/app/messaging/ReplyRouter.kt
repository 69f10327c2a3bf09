package app.messaging

import com.altatix.jupyter.ChannelMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands incoming channel messages to whichever request they belong to.
 *
 * Routing is by the message's parent id, so everything a request causes reaches the stream
 * registered for it. A stream's queue is unbounded, so delivering to it never blocks.
 */
class ReplyRouter {
    private val channels = ConcurrentHashMap<String, Channel<ChannelMessage>>()

    /** Opens a stream for [parentId]'s messages and returns its receiving end. */
    fun register(parentId: String): ReceiveChannel<ChannelMessage> {
        val channel = Channel<ChannelMessage>(Channel.UNLIMITED)
        channels[parentId] = channel
        return channel
    }

    /** Closes [parentId]'s stream, so whatever is consuming it finishes. */
    fun unregister(parentId: String) {
        // Removed before closing, so any later route for this id finds no stream and returns
        // false.
        channels.remove(parentId)?.close()
    }

    /**
     * Delivers [message] to the stream of the request that caused it.
     *
     * Returns whether some request claimed it.
     */
    fun route(message: ChannelMessage): Boolean {
        val parentId = message.message.parentId
        // A message with no parent id belongs to no request and is never claimed.
        if (parentId.isEmpty()) {
            return false
        }
        // False when no stream is registered or its queue is closed. On an unlimited queue only
        // closing makes trySend fail.
        return channels[parentId]?.trySend(message)?.isSuccess == true
    }

    /** Closes every stream. */
    fun closeAll() {
        // Iterates over a copy of the keys because each unregister removes an entry from the map.
        for (parentId in channels.keys.toList()) {
            unregister(parentId)
        }
    }
}
