/*
 * Checks the unzip channel's unzip and unzipFromAssets methods. Each test zips the same three
 * entries with writeZip and reads the files back from a destination that does not exist yet. The
 * other two tests cover an entry that escapes the destination, a missing argument, an unknown
 * method and calls made after detach. Each test builds its own Engine, so no plugin state carries
 * between tests.
 */
package unzip

import example.Engine
import example.writeZip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnzipPluginTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * "d/" is an empty directory entry. a/b/c.txt has no directory entries, so its parent folders
     * must be created while extracting.
     */
    private val entries = mapOf("d/" to ByteArray(0), "d/e.txt" to "e".toByteArray(), "a/b/c.txt" to "c".toByteArray())

    private fun assertExtracted(out: File) {
        assertEquals("e", File(out, "d/e.txt").readText())
        assertEquals("c", File(out, "a/b/c.txt").readText())
    }

    @Test
    fun unzipExtractsEveryEntry() {
        val zip = folder.newFile("x.zip").also { writeZip(it, entries) }
        val out = File(folder.root, "out")
        // Both paths are passed as text. A Boolean true reply reads as "true".
        val reply = Engine(folder.newFolder()).send("unzip", "unzip", mapOf("zipFile" to zip.path, "destinationDir" to out.path))
        assertEquals("true", reply.await())
        assertExtracted(out)
    }

    @Test
    fun unzipRefusesAnEntryOutsideTheDestinationAndAMissingArgument() {
        // From destination out, "../escaped.txt" would land at folder.root/escaped.txt.
        val zip = folder.newFile("x.zip").also { writeZip(it, mapOf("../escaped.txt" to "x".toByteArray())) }
        val engine = Engine(folder.newFolder())
        val reply = engine.send("unzip", "unzip", mapOf("zipFile" to zip.path, "destinationDir" to File(folder.root, "out").path))
        assertTrue(reply.await().startsWith("error unzip_error"))
        assertFalse(File(folder.root, "escaped.txt").exists())
        // The same engine still answers after the refused entry. A call with no destinationDir
        // also comes back as unzip_error.
        assertTrue(engine.send("unzip", "unzip", mapOf("zipFile" to zip.path)).await().startsWith("error unzip_error"))
    }

    @Test
    fun unzipFromAssetsExtractsTheBundledZip() {
        val assets = folder.newFolder("assets")
        writeZip(File(assets, "zips").apply { mkdirs() }.resolve("x.zip"), entries)
        val out = File(folder.root, "out")
        val reply = Engine(assets).send("unzip", "unzipFromAssets", mapOf("assetPath" to "zips/x.zip", "destinationDir" to out.path))
        assertEquals("true", reply.await())
        assertExtracted(out)
    }

    @Test
    fun afterDetachTheChannelIsDeafAndAPendingAssetCallFails() {
        val engine = Engine(folder.newFolder())
        // zip is not one of the channel's methods.
        assertEquals("notImplemented", engine.send("unzip", "zip", mapOf()).await())
        // The assets folder is empty and this reply is awaited only after detach. Either way, the
        // test expects an unzip_error.
        val pending = engine.send("unzip", "unzipFromAssets", mapOf("assetPath" to "x.zip", "destinationDir" to folder.root.path))
        engine.detach()
        assertTrue(pending.await().startsWith("error unzip_error"))
        // Once detached, the channel has no handler, so the messenger itself answers
        // notImplemented.
        assertEquals("notImplemented", engine.send("unzip", "unzip", mapOf()).await())
    }
}
