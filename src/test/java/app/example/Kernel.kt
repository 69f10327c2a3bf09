package app.example

import com.altatix.jupyter.ConnectionInfo
import java.nio.file.Files

/**
 * Starts Debian's ipykernel on a connection file written from [info]. Debian's own python3 is
 * named by path, since the python3 first on PATH may be another one without ipykernel.
 */
fun startKernel(info: ConnectionInfo): Process {
    val file = Files.createTempFile("kernel-", ".json")
    file.toFile().deleteOnExit()
    Files.writeString(file, info.json())
    return ProcessBuilder("/usr/bin/python3", "-m", "ipykernel_launcher", "-f", file.toString())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
}
