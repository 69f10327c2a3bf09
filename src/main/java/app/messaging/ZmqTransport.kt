/*
 * Connects each KernelChannel to a ZeroMQ socket that only one background thread uses. setHandler
 * starts that thread, which opens a SUB socket for IOPUB and a DEALER socket for every other
 * channel, then polls them together with a pipe. dispatch queues outgoing frames and writes a byte
 * to the pipe, so the poll wakes and the thread sends them. close sets the flag, wakes the thread,
 * waits for it and closes the pipe.
 */
package app.messaging

import com.altatix.jupyter.ConnectionInfo
import com.altatix.jupyter.KernelChannel
import org.zeromq.SocketType
import org.zeromq.ZContext
import org.zeromq.ZFrame
import org.zeromq.ZMQ
import org.zeromq.ZMsg
import java.nio.ByteBuffer
import java.nio.channels.Pipe
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ZmqTransport(private val connectionInfo: ConnectionInfo) : ChannelListener {
  private val messageQueue = ConcurrentLinkedQueue<Pair<KernelChannel, List<ByteArray>>>()
  private val wakeupPipe = Pipe.open().apply {
    source().configureBlocking(false)
    sink().configureBlocking(false)
  }
  private val closed = AtomicBoolean(false)
  private val thread = AtomicReference<Thread?>(null)

  override fun setHandler(handler: (KernelChannel, List<ByteArray>) -> Unit) {
    val worker = Thread.ofPlatform()
      .daemon()
      .name("jupyter-kernel-${connectionInfo.shellPort}")
      .unstarted { pollLoop(handler) }
    // A second call fails here with IllegalStateException, before its worker is ever started.
    check(thread.compareAndSet(null, worker)) { "This transport is already open." }
    worker.start()
  }

  /** Safe to call from any thread; the socket is only ever touched by [thread]. */
  override fun dispatch(channel: KernelChannel, parts: List<ByteArray>) {
    // After close, dispatched messages are silently dropped.
    if (closed.get()) return
    messageQueue.add(channel to parts)
    signal()
  }

  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    signal()
    // The join is skipped when close runs on the poll thread itself, for example from the handler,
    // because a thread cannot join itself.
    thread.get()?.let { if (it !== Thread.currentThread()) it.join(2_000L) }
    runCatching { wakeupPipe.sink().close() }
    runCatching { wakeupPipe.source().close() }
  }

  private fun signal() {
    // If the non-blocking write fails because the pipe is full, the error is ignored, since unread
    // bytes already keep the poller awake.
    runCatching { wakeupPipe.sink().write(ByteBuffer.wrap(wakeupBytes)) }
  }

  private fun pollLoop(handler: (KernelChannel, List<ByteArray>) -> Unit) {
    ZContext().use { context ->
      val sockets = KernelChannel.entries.associateWith { kernelChannel ->
        context
          .createSocket(if (kernelChannel == KernelChannel.IOPUB) SocketType.SUB else SocketType.DEALER)
          .also {
            it.setLinger(0)
            // An empty prefix subscribes to all IOPUB messages.
            if (kernelChannel == KernelChannel.IOPUB) it.subscribe(ByteArray(0))
            it.connect(connectionInfo.address(kernelChannel))
          }
      }

      // One slot for each channel socket plus one for the wakeup pipe.
      val poller = context.createPoller(sockets.size + 1)
      val socketItems = sockets.map { (kernelChannel, socket) -> poller.register(socket, ZMQ.Poller.POLLIN) to kernelChannel }
      val wakeupItem = poller.register(wakeupPipe.source(), ZMQ.Poller.POLLIN)
      val wakeupBuffer = ByteBuffer.allocate(256)

      poller.use {
        while (!closed.get() && poller.poll(-1L) >= 0) {
          if (poller.pollin(wakeupItem)) {
            // Reads in 256-byte chunks until the pipe is empty, so it stops reporting readable.
            do {
              val read = runCatching { wakeupPipe.source().read(wakeupBuffer.clear()) }.getOrDefault(0)
            } while (read > 0)
          }
          while (true) {
            val (channel, parts) = messageQueue.poll() ?: break
            val msg = ZMsg()
            parts.forEach(msg::add)
            msg.send(sockets.getValue(channel))
          }
          socketItems.forEach { (item, kernelChannel) ->
            if (poller.pollin(item)) {
              val socket = sockets.getValue(kernelChannel)
              while (true) {
                // DONTWAIT drains only the messages ready now; null ends the loop.
                val msg = ZMsg.recvMsg(socket, ZMQ.DONTWAIT) ?: break
                // Handler exceptions are swallowed so the loop keeps running.
                runCatching {
                  handler(kernelChannel, msg.map(ZFrame::getData))
                }
              }
            }
          }
        }
      }
    }
  }

  private companion object {
    val wakeupBytes = byteArrayOf(1)
  }
}
