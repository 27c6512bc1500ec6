// The start: does the Flutter engine's part for both plugins, and no more, under Robolectric (the
// Android host here). It sends one method call, prints the reply and detaches:
//   mvn -q test -Dtest=Start -Dchannel=unzip -Dmethod=unzip -Darg.zipFile=... -Darg.destinationDir=...
// Each -Darg.<name>=<value> is an argument: a name that ends in Bytes as its UTF-8 bytes, page and
// sortBy as Int, the rest as text. The files under example/assets are the app's bundled assets.
package example

import android.os.Looper
import app.galdario.BibleboxGaldarioPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unzip.UnzipPlugin

/**
 * Writes the entries in map order. A name ending in / with no bytes becomes a directory entry, as
 * "d/" in UnzipPluginTest. Each putNextEntry closes the entry before it, and use closes the last
 * one, so no closeEntry call is needed.
 */
fun writeZip(file: File, entries: Map<String, ByteArray>) = ZipOutputStream(file.outputStream()).use { zip ->
    entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
}

/** One binding with the application's Context, both plugins attached to it. */
class Engine(assets: File) {
    /**
     * This is the application Robolectric sets up for the test. Its AssetManager receives the
     * zipped assets in init.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both plugins share this one messenger, which keys handlers by channel name. The binding's
     * FlutterAssets is the default object, which maps a key to flutter_assets/<key>.
     */
    private val binding = FlutterPlugin.FlutterPluginBinding(context, BinaryMessenger())
    /**
     * The plugins are attached and detached in this list order.
     */
    private val plugins = listOf<FlutterPlugin>(UnzipPlugin(), BibleboxGaldarioPlugin())

    init {
        // As a Flutter build puts them into the APK: each asset under assets/flutter_assets/<key>.
        val apk = File.createTempFile("assets", ".zip").apply { deleteOnExit() }
        // walk also yields directories, so only files are kept. For example, assets/zips/x.zip is
        // stored as assets/flutter_assets/zips/x.zip, with / as the separator on every OS.
        writeZip(apk, assets.walk().filter { it.isFile }.associate {
            "assets/flutter_assets/${it.relativeTo(assets).invariantSeparatorsPath}" to it.readBytes()
        })
        // With this path added, opening the asset flutter_assets/<key> reads the file stored under
        // assets/ in the zip. Plugins are attached only after this step, so the assets are already
        // in place.
        context.assets.addAssetPath(apk.path)
        plugins.forEach { it.onAttachedToEngine(binding) }
    }

    /**
     * Returns the Reply at once. A plugin may answer later through the main looper, so callers
     * read the answer with await.
     */
    fun send(channel: String, method: String, arguments: Map<String, Any?>) =
        Reply().also { binding.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

    fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }
}

/**
 * Keeps the latest answer as text. It stays null until one of the three callbacks runs.
 */
class Reply : MethodChannel.Result {
    private var text: String? = null

    override fun success(result: Any?) {
        // A byte answer is decoded as UTF-8. Anything else goes through string templating, so true
        // gives "true" and null gives "null".
        text = if (result is ByteArray) String(result) else "$result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // For example, "error unzip_error: <message> (<details>)". The tests match only the start
        // of this text.
        text = "error $errorCode: $errorMessage ($errorDetails)"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }

    /** Runs the main looper until the reply comes, for ten seconds at most. */
    fun await(): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (text == null && System.currentTimeMillis() < deadline) {
            // Running the looper's queued tasks delivers any answer a plugin posted to the main
            // thread. The short sleep gives background work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // If ten seconds pass with no callback, the result is "no reply".
        return text ?: "no reply"
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Each -Darg.<name> property becomes one argument. For example, -Darg.page=2 gives "page"
        // to the Int 2.
        val arguments = System.getProperties().stringPropertyNames().filter { it.startsWith("arg.") }.associate {
            val name = it.removePrefix("arg.")
            val value = System.getProperty(it)
            name to when {
                name.endsWith("Bytes") -> value.toByteArray()
                // toInt throws NumberFormatException if the value is not a whole number.
                name == "page" || name == "sortBy" -> value.toInt()
                else -> value
            }
        }
        // The path is relative to the working directory, so the test must run from the project
        // root.
        val engine = Engine(File("example/assets"))
        try {
            // Both -Dchannel and -Dmethod must be set.
            println(engine.send(System.getProperty("channel"), System.getProperty("method"), arguments).await())
        } finally {
            // This runs even when send or await throws, so the plugins are always detached.
            engine.detach()
        }
    }
}
