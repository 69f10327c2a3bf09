/*
 * Describes how to reach a kernel: one address, a port for each message channel plus a heartbeat
 * port, and a hex key for HMAC signing. createLocal builds one on the loopback interface. port and
 * address turn a KernelChannel into its socket URL. json writes the fields under the snake_case
 * names of the Jupyter connection-file layout.
 */
package com.altatix.jupyter

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.HexFormat
import tools.jackson.databind.json.JsonMapper

data class ConnectionInfo(
    val ip: String,
    val shellPort: Int,
    val iopubPort: Int,
    val stdinPort: Int,
    val controlPort: Int,
    val hbPort: Int,
    val key: String,
    val transport: String = "tcp",
    val signatureScheme: String = "hmac-sha256",
) {
    /**
     * The when covers all four channels, so the heartbeat port is read only through hbPort or
     * json.
     */
    fun port(channel: KernelChannel): Int =
        when (channel) {
            KernelChannel.SHELL -> shellPort
            KernelChannel.IOPUB -> iopubPort
            KernelChannel.STDIN -> stdinPort
            KernelChannel.CONTROL -> controlPort
        }

    fun address(channel: KernelChannel): String = "$transport://$ip:${port(channel)}"

    fun json(): String {
        val payload =
            linkedMapOf(
                "ip" to ip,
                "transport" to transport,
                "shell_port" to shellPort,
                "iopub_port" to iopubPort,
                "stdin_port" to stdinPort,
                "control_port" to controlPort,
                "hb_port" to hbPort,
                "key" to key,
                "signature_scheme" to signatureScheme,
                "kernel_name" to "",
            )
        // linkedMapOf keeps insertion order, so the keys appear in the JSON in the order listed.
        return MAPPER.writeValueAsString(payload)
    }

    // The key is left out on purpose.
    override fun toString(): String =
        "ConnectionInfo($transport://$ip shell=$shellPort iopub=$iopubPort stdin=$stdinPort control=$controlPort hb=$hbPort)"

    companion object {
        private val MAPPER = JsonMapper.builder().build()
        private val RANDOM = SecureRandom()

        // Picks five free loopback ports by briefly binding ephemeral sockets, and a random hex key.
        fun createLocal(): ConnectionInfo {
            val loopback = InetAddress.getLoopbackAddress()
            // Port 0 asks the system for an ephemeral port, and the five sockets stay open
            // together, so the five ports differ from each other.
            val sockets = (1..5).map { ServerSocket(0, 1, loopback) }
            val ports =
                try {
                    sockets.map(ServerSocket::getLocalPort)
                } finally {
                    // Closing frees the ports for the kernel to bind. runCatching stops one failed
                    // close from skipping the others.
                    sockets.forEach { socket -> runCatching { socket.close() } }
                }
            // 32 random bytes become 64 lowercase hex characters.
            val key = ByteArray(32).also(RANDOM::nextBytes).let(HexFormat.of()::formatHex)
            return ConnectionInfo(
                ip = loopback.hostAddress,
                shellPort = ports[0],
                iopubPort = ports[1],
                stdinPort = ports[2],
                controlPort = ports[3],
                hbPort = ports[4],
                key = key,
            )
        }
    }
}
