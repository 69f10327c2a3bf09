/*
 * Starts a local kernel on fresh connection details, connects a client to it and runs each
 * command-line argument as code in turn, printing stream text, plain-text results and error names
 * as they arrive. The client listens before asking for kernel info, waits up to 30 seconds for it,
 * and shuts the kernel down before the process's exit code is printed.
 */
package app.example

import app.messaging.JupyterClient
import app.messaging.ZmqTransport
import com.altatix.jupyter.ConnectionInfo
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.JupyterMessage.Companion.string
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/** Runs each argument as code in a new kernel, in turn, and prints the text that comes back. */
fun main(args: Array<String>) = runBlocking {
    val info = ConnectionInfo.createLocal()
    val kernel = startKernel(info)
    JupyterClient(ZmqTransport(info), info.key).use { client ->
        client.startListening()
        client.requestKernelInfo(30.seconds)
        for (code in args) {
            // Each execute's stream is read to its end before the next argument is sent, so
            // outputs never interleave.
            client.execute(code).messages.collect { printText(it.message) }
        }
        client.shutdown(10.seconds)
    }
    println("kernel exited with ${kernel.waitFor()}")
}

private fun printText(message: JupyterMessage) {
    val content = message.content
    // Stream text already carries its own newlines; other message types are ignored.
    when (message.type) {
        "stream" -> print(content.string("text"))
        "execute_result" -> println(content.path("data").string("text/plain"))
        "error" -> println("${content.string("ename")}: ${content.string("evalue")}")
    }
}
