package ru.bradelin.viewer

import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The stand-in server (stubs/run.sh, stubs/CONTRACT.md §6) as a test sees it: [start] runs it on
 * free loopback ports with its data in [dataDir] and points the app at it (system property
 * `bradelin.backend`); [shared] is one instance for the whole test JVM (each read points the app
 * at it again). [control] and [state] are
 * the stand-in's own calls; [close] stops it.
 */
class StandIn private constructor(private val process: Process, val httpPort: Int, val relayPort: Int, val dataDir: File) : Closeable {
    val url: String get() = "http://127.0.0.1:$httpPort"

    /** Points the app's backend address at this stand-in. */
    fun pointApp(): StandIn = also { System.setProperty(BACKEND, url) }

    /** A control call: GET when [body] is null, else POST of the JSON [body]; the answer's text. */
    fun control(path: String, body: String? = null): String {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    fun state(): JsonObject = Json.parseToJsonElement(control("/stub/state")).jsonObject

    /** The support logs uploaded so far, oldest first. */
    fun logs(): List<File> = File(dataDir, "logs").listFiles().orEmpty().sortedBy { it.name }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        const val BACKEND = "bradelin.backend"

        fun start(dataDir: File = Files.createTempDirectory("stand-in").toFile(), port: Int = 0): StandIn {
            val process = ProcessBuilder("sh", "stubs/run.sh", "--port", port.toString(), "--data", dataDir.path)
                .redirectError(File(dataDir.apply { mkdirs() }, "stderr.txt"))
                .start()
            val out = process.inputStream.bufferedReader()
            while (true) {
                val line = out.readLine()
                    ?: error("stand-in did not start: " + File(dataDir, "stderr.txt").readText())
                val m = Regex("STAND-IN READY http=(\\d+) relay=(\\d+)").find(line) ?: continue
                Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
                return StandIn(process, m.groupValues[1].toInt(), m.groupValues[2].toInt(), dataDir).pointApp()
            }
        }

        private val sharedInstance: StandIn by lazy {
            start().also { s -> Runtime.getRuntime().addShutdownHook(Thread { s.close() }) }
        }
        val shared: StandIn get() = sharedInstance.pointApp()
    }
}
