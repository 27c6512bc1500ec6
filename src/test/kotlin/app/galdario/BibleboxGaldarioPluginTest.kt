/*
 * Drives each method of the com.biblebox.app.galdario channel through an Engine and checks the
 * UTF-8 text replies. Before every test, a fresh temporary folder gets two Bibles: A, with twelve
 * Genesis verses and two Exodus verses, and B, with Lev.1.1 written before Gen.1.1. That folder is
 * the bibleboxPath of every call. The Engine's own assets folder is an empty subfolder, so it adds
 * no .txt file to the Bible list.
 */
package app.galdario

import example.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibleboxGaldarioPluginTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var engine: Engine

    @Before
    fun makeBiblebox() {
        // Bible A: Gen.1.n holds "light" 1 + n % 3 times; Exod.1.1 holds it most often of all.
        val genesis = (1..12).joinToString("\n") { n -> "Gen.1.$n\t" + List(1 + n % 3) { "light" }.joinToString(" ") }
        folder.newFile("A.txt").writeText("$genesis\nExod.1.1\tLight light light light\nExod.2.1\tWater\n")
        folder.newFile("B.txt").writeText("Lev.1.1\tCall\nGen.1.1\tIn the beginning\n")
        engine = Engine(folder.newFolder())
    }

    /**
     * Every call carries bibleboxPath and locale. A caller's argument with the same key replaces
     * these, because later pairs win in mapOf.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any>) =
        engine.send("com.biblebox.app.galdario", method, mapOf("bibleboxPath" to folder.root.path, "locale" to "en", *arguments)).await()

    /**
     * The plain text of this fragment is "In the beginning Call Water", with verses starting at
     * offsets 0, 17 and 22.
     */
    private val fragment = "Gen.1.1\tIn the beginning\nLev.1.1\tCall\nExod.2.1\tWater".toByteArray()

    @Test
    fun processSelection() {
        // The selection covers offsets 7 to 19. That range reaches into Gen.1.1 (0–16) and Lev.1.1
        // (17–21) but not Exod.2.1.
        val reply = call("processSelection", "fragmentBytes" to fragment, "textBefore" to "In the ", "selectedText" to "beginning Ca")
        assertEquals("Gen.1.1\nLev.1.1", reply)
    }

    @Test
    fun findFragment() {
        // The reference has no ':', so the default Bible B is used, and Gen.1 selects B's only
        // Genesis verse.
        assertEquals("Gen.1.1\tIn the beginning", call("findFragment", "defaultBibleId" to "B", "osisIdBytes" to "Gen.1".toByteArray()))
    }

    @Test
    fun search() {
        // The facet leaves only the 12 Genesis hits. Sorting by count gives 2, 5, 8, 11 (three
        // hits each), then 1, 4, 7, 10 (two each), then 3, 6, 9, 12 (one each), with Bible order
        // kept within each tie. Page 2 drops the first ten, which leaves 9 and 12.
        val reply = call("search", "bibleId" to "A", "query" to "LIGHT", "page" to 2, "facetBytes" to "Gen".toByteArray(), "sortBy" to 1)
        assertEquals("Gen.1.9\tlight\nGen.1.12\tlight", reply)
    }

    @Test
    fun fragmentToPlainText() {
        assertEquals("In the beginning Call Water", call("fragmentToPlainText", "fragmentBytes" to fragment))
    }

    @Test
    fun getBibles() {
        assertEquals("A\nB", call("getBibles"))
    }

    @Test
    fun getFragment() {
        // n = 1 holds "light" 1 + 1 = 2 times.
        assertEquals("Gen.1.1\tlight light", call("getFragment", "osisIdBytes" to "A:Gen.1.1".toByteArray()))
    }

    @Test
    fun getFragmentNotification() {
        val reply = call("getFragmentNotification", "defaultBibleId" to "B", "osisIdBytes" to "A:Exod".toByteArray())
        // The reference names Bible A, so the default B is ignored. The reply's first line is the
        // reference, followed by both Exodus verses joined as plain text.
        assertEquals("A:Exod\nLight light light light Water", reply)
    }

    @Test
    fun getBooks() {
        // Books come from A and then B, and each keeps its first position, so Gen from B adds
        // nothing new.
        assertEquals("Gen\nExod\nLev", call("getBooks"))
    }

    @Test
    fun failuresAndDefaults() {
        // There is no C.txt. The failure comes back as an error reply with code and message both
        // err, and the call does not throw.
        assertTrue(call("getFragment", "osisIdBytes" to "C:Gen.1.1".toByteArray()).startsWith("error err: err"))
        // No page or facetBytes is given, and the reply matches the first page over every book.
        assertEquals("Exod.2.1\tWater", call("search", "bibleId" to "A", "query" to "water", "sortBy" to 0))
        // With no osisIdBytes, the NullPointerException comes out of call itself, because the
        // messenger runs the handler on the caller's thread.
        assertThrows(NullPointerException::class.java) { call("getFragment") }
        assertEquals("notImplemented", call("getVerses"))
    }
}
