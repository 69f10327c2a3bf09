/*
 * Drives JupyterClient against one real ipykernel process, covering kernel info, execute, any
 * shell request, comm messages, late output, interrupt, close and shutdown. With the PER_CLASS
 * lifecycle the fields are created once, so every test shares the kernel and the listening client.
 * The shutdown test is ordered last because it ends that kernel. Several tests read a request's
 * whole reply stream through collect, and tests that need a client in another state build their
 * own on the same connection info.
 */
package app.messaging

import app.example.startKernel
import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.ConnectionInfo
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.JupyterMessage.Companion.string
import com.altatix.jupyter.KernelChannel
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import tools.jackson.databind.node.JsonNodeFactory

/** Each use of [JupyterClient] against one real kernel, which the last test shuts down. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class JupyterClientKernelTest {
    /**
     * Property initializers run once for the single test instance, so one kernel starts, whose
     * connection file carries the ports and key the client uses.
     */
    private val info = ConnectionInfo.createLocal()
    private val kernel = startKernel(info)
    private val client = JupyterClient(ZmqTransport(info), info.key)
    private lateinit var kernelInfo: JupyterMessage

    @BeforeAll
    fun waitForKernel() = runBlocking {
        client.startListening()
        // Listening must start before the request so the reply can be received; the !! fails setup
        // if the result is null.
        kernelInfo = client.requestKernelInfo(60.seconds)!!
    }

    /**
     * Unannotated tests take JUnit's default order, below Int.MAX_VALUE, so this runs after the
     * shutdown test; destroyForcibly still ends the process if that test did not stop the kernel.
     */
    @AfterAll
    fun stop() {
        client.close()
        kernel.destroyForcibly()
    }

    @Test
    fun `waiting for the kernel gives its kernel_info_reply`() = runBlocking {
        assertEquals("kernel_info_reply", kernelInfo.type)
        assertEquals("python", kernelInfo.content.path("language_info").string("name"))

        // With iopub dropped the idle status never comes, and the reply alone must end the wait.
        val zmq = ZmqTransport(info)
        // Delegates every ChannelListener member to zmq except setHandler, which wraps the handler
        // so IOPUB frames are dropped before the client sees them.
        val noIopub = object : ChannelListener by zmq {
            override fun setHandler(handler: (KernelChannel, List<ByteArray>) -> Unit) =
                zmq.setHandler { channel, frames -> if (channel != KernelChannel.IOPUB) handler(channel, frames) }
        }
        // use closes only this extra client, leaving the shared one listening.
        JupyterClient(noIopub, info.key).use {
            it.startListening()
            assertEquals("kernel_info_reply", it.requestKernelInfo(5.seconds, 500.milliseconds)?.type)
        }
    }

    @Test
    fun `execute yields output, result and reply, and ends after the reply and the idle status`() = runBlocking {
        // The code prints a line, its last expression 6*7 becomes the execute_result 42, and the
        // user expression x = 2+3 comes back as 5 inside the execute_reply.
        val messages = collect(client.execute("print('out')\n6*7", userExpressions = mapOf("x" to "2+3")))
        assertEquals("out\n", messages.filter { it.type == "stream" }.joinToString("") { it.content.string("text") })
        assertEquals("42", messages.single { it.type == "execute_result" }.content.path("data").string("text/plain"))
        val reply = messages.single { it.type == "execute_reply" }
        assertEquals("ok", reply.content.string("status"))
        assertEquals("5", reply.content.path("user_expressions").path("x").path("data").string("text/plain"))
        assertTrue(messages.any(::isIdle))
        // The stream ends only once both the reply and the idle status have arrived, so whichever
        // came later is the last message.
        assertTrue(messages.last() == reply || isIdle(messages.last()))

        // Dividing by zero still yields an execute_reply, with status error and the exception
        // name.
        val error = collect(client.execute("1/0")).single { it.type == "execute_reply" }
        assertEquals("error", error.content.string("status"))
        assertEquals("ZeroDivisionError", error.content.string("ename"))
    }

    @Test
    fun `any request gets its reply`() = runBlocking {
        // cursor_pos 4 is the end of the partial word impo, so the completions should include
        // import.
        val content = JsonNodeFactory.instance.objectNode().put("code", "impo").put("cursor_pos", 4)
        val reply = collect(client.sendMessage(KernelChannel.SHELL, "complete_request", content))
            .single { it.type == "complete_reply" }
        assertTrue(reply.content.path("matches").any { it.stringValue() == "import" })
    }

    @Test
    fun `a comm message gets the kernel's answer and its stream ends on idle`() = runBlocking {
        // The code creates a comm with target echo, which the kernel announces as comm_open within
        // this execute's stream; its handler answers each message with twice the n it received.
        val open = collect(
            client.execute(
                "from ipykernel.comm import Comm\n" +
                    "echo = Comm(target_name='echo')\n" +
                    "echo.on_msg(lambda msg: echo.send({'twice': msg['content']['data']['n'] * 2}))",
            ),
        ).single { it.type == "comm_open" }
        val data = JsonNodeFactory.instance.objectNode().put("n", 21)
        // Sending n = 21 to that comm_id makes the handler answer with twice = 42 as a comm_msg.
        val messages = collect(client.sendCommMessage(open.content.string("comm_id"), data))
        assertEquals(42, messages.single { it.type == "comm_msg" }.content.path("data").path("twice").asInt())
        assertTrue(isIdle(messages.last()))
    }

    @Test
    fun `output after its request's stream ended reaches messages`() = runBlocking {
        // UNDISPATCHED runs the block up to its first suspension at once, so the subscription to
        // messages exists before the code is executed.
        val late = async(start = CoroutineStart.UNDISPATCHED) {
            client.messages.first { it.message.type == "stream" && it.message.content.string("text") == "late\n" }
        }
        // The timer prints 0.5 seconds later on its own thread, after this execute's stream has
        // ended, so late can only arrive through messages.
        collect(client.execute("import threading\nthreading.Timer(0.5, lambda: print('late', flush=True)).start()"))
        withTimeout(10.seconds) { late.await() }
        // Keeps the test method's return type Unit instead of the message withTimeout returns.
        Unit
    }

    @Test
    fun `interrupt stops a running execute with a KeyboardInterrupt`() = runBlocking {
        val started = CompletableDeferred<Unit>()
        // The async body first runs when runBlocking suspends on started below; execute_input
        // shows the kernel has begun this code.
        val messages = async {
            client.execute("import time\ntime.sleep(60)").messages
                .onEach { if (it.message.type == "execute_input") started.complete(Unit) }
                .toList()
        }
        withTimeout(10.seconds) { started.await() }
        // Gives the kernel time to enter time.sleep before the interrupt is sent.
        delay(500)
        // true means the kernel acknowledged within 10 seconds; the sleep then raises
        // KeyboardInterrupt and the stream ends with an error reply long before 60 seconds.
        assertTrue(client.interrupt(10.seconds))
        val reply = withTimeout(10.seconds) { messages.await() }.single { it.message.type == "execute_reply" }
        assertEquals("KeyboardInterrupt", reply.message.content.string("ename"))
    }

    @Test
    fun `close ends a reply stream still open`() = runBlocking {
        // A second client on the same kernel, so closing it leaves the shared client working.
        val other = JupyterClient(ZmqTransport(info), info.key)
        other.startListening()
        // Its stream ends on the idle status too, so iopub is subscribed before the execute.
        other.requestKernelInfo(10.seconds)
        val first = CompletableDeferred<Unit>()
        // Whatever message comes first completes first, showing the execute reached the kernel.
        val messages = async { other.execute("import time\ntime.sleep(3)").messages.onEach { first.complete(Unit) }.toList() }
        withTimeout(10.seconds) { first.await() }
        // Closing while the 3-second sleep still runs must end the stream rather than leave the
        // collector waiting.
        other.close()
        // The stream must finish within 1 second, before the kernel could send its execute_reply.
        assertTrue(withTimeout(1.seconds) { messages.await() }.none { it.message.type == "execute_reply" })
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun `shutdown is acknowledged and the kernel ends`() = runBlocking {
        // true means the kernel acknowledged the shutdown; the process must then exit within 10
        // seconds.
        assertTrue(client.shutdown(10.seconds))
        assertTrue(kernel.waitFor(10, TimeUnit.SECONDS))
    }

    /**
     * Reads a stream to its end, failing the test after 20 seconds, and drops the channel each
     * message came on.
     */
    private suspend fun collect(stream: ReplyStream): List<JupyterMessage> =
        withTimeout(20.seconds) { stream.messages.toList() }.map(ChannelMessage::message)

    /**
     * The status a kernel sends once it has finished handling a request.
     */
    private fun isIdle(message: JupyterMessage) =
        message.type == "status" && message.content.string("execution_state") == "idle"
}
