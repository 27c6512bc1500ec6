// Stand-in for galdario.Galdario, the plugin maker's own Bible engine for Android, which no registry
// serves. It computes each answer from a plain biblebox folder:
// - each Bible is a UTF-8 file <bibleId>.txt in it, one verse a line: the osisId (book.chapter.verse,
//   e.g. Gen.1.1), a TAB, the text;
// - every byte argument and answer is UTF-8 text; a fragment is verse lines as they stand in the file;
//   a reference (Gen, Gen.1, Gen.1.1) selects the verses whose osisId is it or begins with it and a dot;
// - locale is not used.
package galdario

import java.io.File

object Galdario {
    private fun bibleIds(bibleboxPath: String) =
        File(bibleboxPath).list()!!.filter { it.endsWith(".txt") }.map { it.removeSuffix(".txt") }.sorted()

    private fun verses(text: String) =
        text.lines().filter { it.isNotEmpty() }.map { it.substringBefore('\t') to it.substringAfter('\t') }

    private fun bible(bibleboxPath: String, bibleId: String) = verses(File(bibleboxPath, "$bibleId.txt").readText())

    private fun lines(lines: List<String>) = lines.joinToString("\n").toByteArray()

    private fun fragment(verses: List<Pair<String, String>>) = lines(verses.map { "${it.first}\t${it.second}" })

    private fun plainText(verses: List<Pair<String, String>>) = verses.joinToString(" ") { it.second }

    fun getBibles(bibleboxPath: String, locale: String) = lines(bibleIds(bibleboxPath))

    fun getBooks(bibleboxPath: String, locale: String) =
        lines(bibleIds(bibleboxPath).flatMap { id -> bible(bibleboxPath, id).map { it.first.substringBefore('.') } }.distinct())

    fun getFragment(bibleboxPath: String, osisIdBytes: ByteArray): ByteArray {
        val (bibleId, reference) = String(osisIdBytes).split(':', limit = 2)
        val selected = bible(bibleboxPath, bibleId).filter { it.first == reference || it.first.startsWith("$reference.") }
        if (selected.isEmpty()) throw NoSuchElementException("Nothing at $bibleId:$reference")
        return fragment(selected)
    }

    fun findFragment(bibleboxPath: String, locale: String, defaultBibleId: String, osisIdBytes: ByteArray): ByteArray {
        val reference = String(osisIdBytes)
        return getFragment(bibleboxPath, (if (':' in reference) reference else "$defaultBibleId:$reference").toByteArray())
    }

    fun getFragmentNotification(bibleboxPath: String, locale: String, defaultBibleId: String, osisIdBytes: ByteArray) =
        lines(listOf(String(osisIdBytes), plainText(verses(String(findFragment(bibleboxPath, locale, defaultBibleId, osisIdBytes))))))

    fun fragmentToPlainText(bibleboxPath: String, locale: String, fragmentBytes: ByteArray) =
        plainText(verses(String(fragmentBytes))).toByteArray()

    /** sortBy 0 keeps the Bible's order, 1 puts the verses that hold query most often first; ten hits a page. */
    fun search(bibleboxPath: String, bibleId: String, query: String, page: Int, facetBytes: ByteArray?, sortBy: Int): ByteArray {
        val book = facetBytes?.let { String(it) }
        val hits = bible(bibleboxPath, bibleId).filter { (osisId, text) ->
            text.contains(query, ignoreCase = true) && (book == null || osisId.substringBefore('.') == book)
        }
        val sorted = if (sortBy == 1) hits.sortedByDescending { it.second.lowercase().split(query.lowercase()).size } else hits
        return fragment(sorted.drop(10 * (page - 1)).take(10))
    }

    /** The osisIds of the verses that the selection touches in the fragment's plain text. */
    fun processSelection(bibleboxPath: String, locale: String, fragmentBytes: ByteArray, textBefore: String, selectedText: String): ByteArray {
        val start = textBefore.length
        val end = start + selectedText.length
        val verses = verses(String(fragmentBytes))
        if (!plainText(verses).startsWith(selectedText, start)) throw IllegalArgumentException("The selection is not in the fragment")
        var verseStart = 0
        return lines(verses.filter { (_, text) ->
            val touched = verseStart < end && start < verseStart + text.length
            verseStart += text.length + 1
            touched
        }.map { it.first })
    }
}
