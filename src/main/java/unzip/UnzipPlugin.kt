/*
 * Exposes the "unzip" Flutter method channel, which extracts a zip archive into a destination
 * directory from either a filesystem path or a bundled Flutter asset. onAttachedToEngine stores
 * the binding and registers this object as the handler, and onDetachedFromEngine clears both, so
 * asset extraction only works while attached. Each call starts a coroutine on the main thread,
 * runs the extraction on the IO dispatcher, and then replies with success(true) or an
 * "unzip_error" error. Both extractors resolve every entry against the destination and reject any
 * entry whose canonical path leaves it before creating parent directories and writing data.
 */
package unzip

import android.content.res.AssetManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnzipPlugin :
    FlutterPlugin,
    MethodCallHandler {

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine.
     */
    private var channel: MethodChannel? = null
    /**
     * Needed by unzipFromAssets for the AssetManager and the asset path lookup; null means the
     * plugin is detached.
     */
    private var binding: FlutterPlugin.FlutterPluginBinding? = null

    /**
     * Opens the archive by path so that `use` in unzipFile closes it whether extraction finishes
     * or throws.
     */
    class ZipArchive(name: String): ZipFile(name), Closeable

    /**
     * Does nothing for a null parent or an existing directory.
     */
    private fun ensureDirectory(dir: File?) {
        if (dir != null && !dir.exists()) {
            Log.d("UnzipPlugin", "Creating directory: ${dir.path}")
            dir.mkdirs()
        }
    }


    /**
     * Reads entries from the archive's central directory in order. The first entry that fails the
     * path check aborts with SecurityException, and files already written stay on disk.
     */
    private suspend fun unzipFile(zipFile: String, destinationDir: String) {
        val dir = File(destinationDir)
        Log.d("UnzipPlugin", "zipFile: $zipFile / destinationDir: ${dir.path}")
        ZipArchive(zipFile).use { zip ->
            Collections.list(zip.entries()).forEach { zipEntry ->
                val fileName = zipEntry.name
                Log.d("UnzipPlugin", "zipEntry fileName=$fileName, compressedSize=${zipEntry.compressedSize}, size=${zipEntry.size}, crc=${zipEntry.crc}")

                // Security check to prevent directory traversal vulnerability
                val file = File(destinationDir, fileName)
                // Example: with destination "/data/out", the entry "../x" resolves to "/data/x",
                // which neither equals "/data/out" nor starts with "/data/out/", so it throws.
                // Appending the separator stops "/data/outside/x" from passing as a prefix match,
                // and trimEnd keeps a root destination from producing "//".
                val canonicalPath = file.canonicalPath
                val canonicalDir = dir.canonicalPath
                if (canonicalPath != canonicalDir &&
                    !canonicalPath.startsWith(canonicalDir.trimEnd(File.separatorChar) + File.separator)) {
                    Log.d("UnzipPlugin", "outputFile path: ${file.path}")
                    Log.d("UnzipPlugin", "canonicalPath: $canonicalPath")
                    throw SecurityException("Invalid zip file")
                }


                // Archives need not contain explicit directory entries, so the file branch also
                // creates each file's parent.
                if (zipEntry.isDirectory) {
                    val outputFile = File(destinationDir, fileName)
                    Log.d("UnzipPlugin", "Creating directory: ${outputFile.path}")
                    outputFile.mkdirs()
                } else {
                    val outDir = File(destinationDir, fileName).parentFile
                    ensureDirectory(outDir)

                    val outputFile = File(destinationDir, fileName)
                    Log.d("UnzipPlugin", "Writing entry to file: ${outputFile.path}")
                    // copyTo streams the decompressed bytes. An existing file at that path is
                    // overwritten.
                    zip.getInputStream(zipEntry).use { inputStream ->
                        FileOutputStream(outputFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the asset sequentially with ZipInputStream from the local headers, because an asset
     * stream has no file path for ZipFile to open.
     */
    private suspend fun unzipFromAssets(assetPath: String, destinationDir: String) {
        val assetManager = binding?.applicationContext?.assets
        if (assetManager == null) {
            throw IllegalStateException("Not attached to the engine")
        }

        // The destination directory is created before entries are resolved against it.
        val dir = File(destinationDir)
        dir.mkdirs()

        // Maps the Flutter asset key to the path under the APK assets that AssetManager.open
        // expects.
        val zipFilePath: String = binding!!.flutterAssets.getAssetFilePathByName(assetPath)

        Log.d("UnzipPlugin", "zipFilePath: $zipFilePath")
        Log.d("UnzipPlugin", "destinationDir: ${dir.path}")
        assetManager.open(zipFilePath, AssetManager.ACCESS_BUFFER).use { outer ->
            val inStream = outer.buffered()

            ZipInputStream(inStream).use { inputStream ->
                val canonicalDir = dir.canonicalPath
                // nextEntry returns null after the last entry, and `also` assigns each entry to
                // zipEntry before the test.
                var zipEntry: ZipEntry?
                while (inputStream.nextEntry.also { zipEntry = it } != null) {
                    val newFile = File(dir.path, zipEntry!!.name)
                    // In streaming mode the sizes and crc can read -1 when the entry stores them
                    // in a trailing data descriptor.
                    Log.d("UnzipPlugin", "zipEntry fileName=${zipEntry!!.name}, compressedSize=${zipEntry!!.compressedSize}, size=${zipEntry!!.size}, crc=${zipEntry!!.crc}")

                    val canonicalPath = newFile.canonicalPath
                    if (canonicalPath != canonicalDir &&
                        !canonicalPath.startsWith(canonicalDir.trimEnd(File.separatorChar) + File.separator)) {
                        Log.d("UnzipPlugin", "outputFile path: ${newFile.path}")
                        Log.d("UnzipPlugin", "canonicalPath: $canonicalPath")
                        throw SecurityException("Invalid zip file")
                    }

                    if (zipEntry!!.isDirectory) {
                        newFile.mkdirs()
                    } else {
                        val outDir: File? = newFile.parentFile
                        ensureDirectory(outDir)

                        Log.d("UnzipPlugin", "Writing entry to file: ${newFile.path}")
                        // read returns -1 at the end of the current entry rather than the whole
                        // stream, so each pass copies exactly one entry in 2048-byte chunks.
                        FileOutputStream(newFile).use { outputStream ->
                            val buffer = ByteArray(2048)
                            var len: Int
                            while (inputStream.read(buffer).also { len = it } != -1) {
                                outputStream.write(buffer, 0, len)
                            }
                            inputStream.closeEntry()
                        }
                        Log.d("UnzipPlugin", "Written entry to file: ${newFile.path}")
                    }
                }
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("UnzipPlugin", "onAttachedToEngine")

        binding = flutterPluginBinding

        // Set up the Flutter method call handlers
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "unzip").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("UnzipPlugin", "onDetachedFromEngine")

        // Remove the Flutter method call handler
        channel?.setMethodCallHandler(null)
        this.channel = null
        this.binding = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Creates a new scope for each call. Dispatchers.Main keeps the result replies on the
        // platform thread.
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        when (call.method) {
            "unzip" -> {
                coroutineScope.launch {
                    try {
                        val zipFile: String? = call.argument<String?>("zipFile")
                        val destinationDir: String? = call.argument<String?>("destinationDir")
                        Log.d("UnzipPlugin", "onMethodCall / unzip...")
                        withContext(Dispatchers.IO) {
                            // A missing argument throws NullPointerException here, which the catch
                            // reports as "unzip_error".
                            unzipFile(zipFile!!, destinationDir!!)
                        }
                        Log.d("UnzipPlugin", "...onMethodCall / unzip")
                        result.success(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Sends the error code, the message, and the exception's string form as
                        // details back to the Dart caller.
                        result.error("unzip_error", e.localizedMessage, e.toString())
                    }
                }
            }
            "unzipFromAssets" -> {
                coroutineScope.launch {
                    try {
                        val assetPath: String? = call.argument<String?>("assetPath")
                        val destinationDir: String? = call.argument<String?>("destinationDir")
                        Log.d("UnzipPlugin", "onMethodCall / unzipFromAssets...")
                        withContext(Dispatchers.IO) {
                            unzipFromAssets(assetPath!!, destinationDir!!)
                        }
                        Log.d("UnzipPlugin", "...onMethodCall / unzipFromAssets")
                        result.success(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.error("unzip_error", e.localizedMessage, e.toString())
                    }
                }
            }
            else -> {
                // Any method name other than these two is reported as not implemented.
                result.notImplemented()
            }
        }
    }
}
