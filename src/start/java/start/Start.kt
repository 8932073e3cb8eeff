/*
 * The program's start: the app run the way its users run it, with Robolectric as the device.
 * The device boots (the app's process, BOOT_COMPLETED), and a person's use comes in as a script of
 * steps; after each step the screen is printed and pictured. The microphone says a WAV file and
 * the speaker is recorded to one. See the README ("Starting the program") for the script's steps.
 */
package start

import android.content.Intent
import android.os.Environment
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import stub.host.SoftwareAndroidKeyStore

private const val USAGE = """usage: ./start [--script FILE] [--mic IN.wav] [--speaker OUT.wav] [--out DIR]
  --script  the steps (default: standard input); --mic  what is said into the microphone (default: silence)
  --speaker where the speaker's sound is written (default: DIR/speaker.wav); --out  screens, pictures, logcat (default: start-out)"""

fun main(args: Array<String>) {
    val opts = HashMap<String, String>()
    var i = 0
    while (i < args.size) {
        val k = args[i]
        if (k !in setOf("--script", "--mic", "--speaker", "--out") || i + 1 >= args.size) {
            System.err.println(USAGE)
            exitProcess(2)
        }
        opts[k.drop(2)] = args[i + 1]
        i += 2
    }
    val out = File(opts["out"] ?: "start-out").absoluteFile
    out.mkdirs()
    System.setProperty("start.out", out.path)
    System.setProperty("start.speaker", File(opts["speaker"] ?: File(out, "speaker.wav").path).absolutePath)
    opts["script"]?.let { System.setProperty("start.script", File(it).absolutePath) }
    opts["mic"]?.let { System.setProperty("start.mic", File(it).absolutePath) }
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("robolectric.logging", File(out, "logcat.txt").path)
    SoftwareAndroidKeyStore.install()
    val result = JUnitCore().run(Session::class.java)
    for (f in result.failures) {
        System.err.println("start: " + f.message)
        f.exception?.printStackTrace()
    }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** One session on one device: run through JUnit's runner by main(), not a test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, DeviceServices.Receivers::class, SpeakerAudioTrack::class, DeviceActivity::class, WebViewEngine::class,
    ShadowGmsBarcodeScanning::class, ShadowModuleInstall::class, SpeakerMediaPlayer::class], qualifiers = "w360dp-h640dp-port-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class Session {
    private val out = File(System.getProperty("start.out"))

    companion object {
        /** From the app's start on, the log's lines carry their time, as the device's logcat prints them (stubs/host/bin/logcat). */
        @JvmStatic
        @BeforeClass
        fun logTimes() = ShadowLog.setTimeSupplier { LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")) }
    }

    @Test
    fun session() {
        val device = Device()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            System.err.println("device: the app crashed in thread ${t.name}")
            e.printStackTrace()
            device.crash = e
        }
        ShadowAudioRecord.setSourceProvider(Mic(System.getProperty("start.mic")?.let { Wav.read(File(it)) }))
        val speaker = Speaker(File(System.getProperty("start.speaker")))
        ShadowAudioTrack.addAudioDataListener(speaker)
        speaker.installMediaPlayer()

        // The device has booted with the app installed
        device.broadcast(Intent.ACTION_BOOT_COMPLETED, emptyMap())
        device.run(200)

        val reader = System.getProperty("start.script")?.let { BufferedReader(FileReader(it)) } ?: BufferedReader(InputStreamReader(System.`in`))
        val screens = File(out, "screens.txt")
        screens.writeText("")
        var n = 0
        try {
            while (true) {
                val line = reader.readLine()?.trim() ?: break
                if (line.isEmpty() || line.startsWith("#")) continue
                val words = words(expand(line))
                n++
                // The device went on while the last screen was read: it catches up before the person acts
                device.tick()
                val trouble = try {
                    step(device, words)
                } catch (e: Quit) {
                    break
                } catch (e: ScriptError) {
                    e.message
                }
                val text = "=== $n: $line ===\n" + (trouble?.let { "  !! $it\n" } ?: "") + device.screenText()
                print(text)
                screens.appendText(text)
                device.picture(File(out, "%02d-%s.png".format(n, words[0])))
                speaker.save()
            }
        } finally {
            speaker.save()
        }
        println("start: done; screens and pictures in $out, speaker in ${System.getProperty("start.speaker")}")
        // The device powers off with the session: the app's threads (a recorder still reading) end
        // here, not after the host has taken its microphone away
        exitProcess(0)
    }

    private class Quit : Exception()
    private class ScriptError(message: String) : Exception(message)

    /** Runs one step; returns what went wrong for the person, or null. */
    private fun step(device: Device, w: List<String>): String? {
        fun arg(i: Int) = w.getOrNull(i) ?: throw ScriptError("step '${w[0]}' needs more words")
        val trouble = when (w[0]) {
            "launch" -> { device.launchApp(); null }
            "push" -> {
                // A file put on the device's shared storage (as adb push does): the app's ptt.txt, or a host file's bytes (--from)
                val file = File(Environment.getExternalStorageDirectory(), arg(1)).apply { parentFile?.mkdirs() }
                if (w.getOrNull(2) == "--from") File(arg(3)).takeIf { it.isFile }?.copyTo(file, true) ?: throw ScriptError("no file ${arg(3)} on the host")
                else file.writeText(w.drop(2).joinToString(" ") + "\n")
                null
            }
            "tap" -> device.tap(arg(1))
            "hold" -> device.hold(arg(1))
            "release" -> device.release()
            "swipe" -> device.swipe(arg(1))
            "type" -> device.type(arg(1), w.drop(2).joinToString(" "))
            "menu" -> device.menuItem(arg(1))
            "key" -> if (arg(1) == "ptt") {
                // The hardware PTT button, as the device's firmware announces it
                device.broadcast(if (arg(2) == "down") "android.intent.action.PTT.down" else "android.intent.action.PTT.up", emptyMap())
                null
            } else device.key(arg(1), w.getOrNull(2))
            "broadcast" -> {
                device.broadcast(arg(1), w.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') })
                null
            }
            "wait" -> { device.run(((arg(1).toDoubleOrNull() ?: throw ScriptError("wait SECONDS")) * 1000).toLong()); return null }
            "waitfor" -> {
                val end = System.currentTimeMillis() + ((w.getOrNull(2)?.toDoubleOrNull() ?: 60.0) * 1000).toLong()
                while (!device.screenTextPeek().contains(arg(1), true)) {
                    if (System.currentTimeMillis() > end) return "\"${arg(1)}\" did not show"
                    device.run(200)
                }
                null
            }
            "sms" -> { device.receiveSms(arg(1), w.drop(2).joinToString(" ")); null }
            "location" -> Sensors.location(w)
            "sensor" -> Sensors.sensor(w)
            "nfc" -> Nfc.touch(device.app, w.drop(1).joinToString(" "))
            "ble" -> Ble.step(device.app, w)
            "scan" -> CodeScanner.scan(w.drop(1).joinToString(" "))
            "screen" -> null
            "quit" -> throw Quit()
            else -> "unknown step '${w[0]}' (launch, push, tap, hold, release, swipe, type, menu, key, broadcast, sms, location, sensor, nfc, ble, scan, wait, waitfor, screen, quit)"
        }
        device.settle()
        return trouble
    }

    private fun expand(line: String) = Regex("""\$\{(\w+)\}""").replace(line) { System.getenv(it.groupValues[1]) ?: "" }

    /** Words split at spaces; "quoted words" stay one. */
    private fun words(line: String): List<String> =
        Regex(""""([^"]*)"|(\S+)""").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
}
