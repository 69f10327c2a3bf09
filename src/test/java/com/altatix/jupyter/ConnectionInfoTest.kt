/*
 * Checks that ConnectionInfo.createLocal writes a connection file a kernel can read, whose five
 * ports, address, key, tcp transport and hmac-sha256 scheme match the object's fields. The five
 * ports must all differ, and toString must leave out the signing key.
 */
package com.altatix.jupyter

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import tools.jackson.databind.json.JsonMapper

class ConnectionInfoTest {
    private val info = ConnectionInfo.createLocal()

    @Test
    fun `the connection file carries what a kernel reads`() {
        val json = JsonMapper.builder().build().readTree(info.json())
        val ports = listOf("shell_port", "iopub_port", "stdin_port", "control_port", "hb_port").map { json.path(it).asInt() }
        assertEquals(listOf(info.shellPort, info.iopubPort, info.stdinPort, info.controlPort, info.hbPort), ports)
        // Putting the ports in a set catches any two that share a number.
        assertEquals(5, ports.toSet().size)
        assertEquals(
            listOf(info.ip, "tcp", info.key, "hmac-sha256"),
            listOf("ip", "transport", "key", "signature_scheme").map { json.path(it).stringValue() },
        )
        // A 64-character key is expected from createLocal.
        assertEquals(64, info.key.length)
    }

    @Test
    fun `toString leaves the key out`() {
        assertFalse(info.key in info.toString())
    }
}
