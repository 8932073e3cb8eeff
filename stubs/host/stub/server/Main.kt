// Stands in for the PTT server: the standalone start of PttServer.
// Arguments: <data file> [HTTP port] [TCP port] (0 or none: free ports).
package stub.server

import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: stub.server.MainKt <data file> [HTTP port] [TCP port]")
        exitProcess(2)
    }
    val server = PttServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0, args.getOrNull(2)?.toInt() ?: 0).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("PTT stand-in server ready: set the app's server address to ${server.serverAddress} and TLS to FORCE_OFF")
    Thread.currentThread().join()
}
