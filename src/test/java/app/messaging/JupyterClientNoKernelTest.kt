/*
 * Runs JupyterClient on fresh local connection details with no kernel started, so no request is
 * ever answered. JUnit builds a new instance per test, so each test gets its own listening client,
 * closed after it.
 */
package app.messaging

import com.altatix.jupyter.ConnectionInfo
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Error paths of [JupyterClient] where no kernel listens on the connection's ports. */
class JupyterClientNoKernelTest {
    private val info = ConnectionInfo.createLocal()
    private val client = JupyterClient(ZmqTransport(info), info.key).apply { startListening() }

    @AfterEach
    fun close() = client.close()

    @Test
    fun `waiting for a kernel that never answers throws its timeout`() {
        assertThrows<TimeoutCancellationException> {
            // With 200 ms probes inside a 700 ms limit, several probes go unanswered and the
            // timeout exception propagates instead of a result.
            runBlocking { client.requestKernelInfo(700.milliseconds, probeInterval = 200.milliseconds) }
        }
    }

    @Test
    fun `interrupt and shutdown give false after their timeout`() = runBlocking {
        // Unlike requestKernelInfo, these report a missing acknowledgement as false after their
        // timeout rather than throwing.
        assertFalse(client.interrupt(200.milliseconds))
        assertFalse(client.shutdown(200.milliseconds))
    }
}
