/*
 * Bridges a Flutter method channel to the Galdario library. onMethodCall reads the named arguments
 * of each call and starts a coroutine on the main dispatcher. That coroutine hands the arguments
 * to the matching Galdario function on the IO dispatcher and sends the return value back through
 * Result, either as success or as an error with code "err" when an Exception is thrown. The
 * channel field is the only state: onAttachedToEngine sets it, and it must be set before
 * onDetachedFromEngine uses it.
 */
package app.galdario

import galdario.Galdario
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** BibleboxGaldarioPlugin */
class BibleboxGaldarioPlugin: FlutterPlugin, MethodCallHandler {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * The channel name must match the one the Dart side uses, because calls sent on any other name
   * never reach this handler.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.biblebox.app.galdario")
    channel.setMethodCallHandler(this)
  }

  /**
   * Clearing the handler stops further calls from reaching this instance. The lateinit channel
   * must already be set by onAttachedToEngine, or this line throws
   * UninitializedPropertyAccessException.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // A fresh scope on Main for each call, so the replies to Result are sent from the main thread
    // while the Galdario work itself runs on IO.
    val mainScope = CoroutineScope(Dispatchers.Main)

    // Each branch reads its arguments on the calling thread. A missing required argument makes !!
    // throw a NullPointerException from onMethodCall itself, before any coroutine starts, so the
    // try/catch blocks in the helper methods do not cover it.
    when (call.method) {
      "processSelection" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val locale = call.argument<String>("locale")!!
        val fragmentBytes = call.argument<ByteArray>("fragmentBytes")!!
        val textBefore = call.argument<String>("textBefore")!!
        val selectedText = call.argument<String>("selectedText")!!
        mainScope.launch { processSelection(bibleboxPath, locale, fragmentBytes, textBefore, selectedText, result) }
      }

      "findFragment" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val locale = call.argument<String>("locale")!!
        val defaultBibleId = call.argument<String>("defaultBibleId")!!
        val osisIdBytes = call.argument<ByteArray>("osisIdBytes")!!
        mainScope.launch { findFragment(bibleboxPath, locale, defaultBibleId, osisIdBytes, result) }
      }

      "search" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val bibleId = call.argument<String>("bibleId")!!
        val query = call.argument<String>("query")!!
        // When page is absent the request falls back to 1, so a call that sends only bibleboxPath,
        // bibleId, query and sortBy asks Galdario for page 1.
        val page = call.argument<Int>("page") ?: 1
        // facetBytes is optional and is passed to Galdario.search as null when absent.
        val facetBytes = call.argument<ByteArray?>("facetBytes")
        // Unlike page, sortBy has no default and must be sent.
        val sortBy = call.argument<Int>("sortBy")!!
        mainScope.launch { search(bibleboxPath, bibleId, query, page, facetBytes, sortBy, result) }
      }

      "fragmentToPlainText" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val locale = call.argument<String>("locale")!!
        val fragmentBytes = call.argument<ByteArray>("fragmentBytes")!!
        mainScope.launch { fragmentToPlainText(bibleboxPath, locale, fragmentBytes, result) }
      }

      "getBibles" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val locale = call.argument<String>("locale")!!
        mainScope.launch { getBibles(bibleboxPath, locale, result) }
      }

      "getFragment" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val osisIdBytes = call.argument<ByteArray>("osisIdBytes")!!
        mainScope.launch { getFragment(bibleboxPath, osisIdBytes, result) }
      }

      "getFragmentNotification" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val locale = call.argument<String>("locale")!!
        val defaultBibleId = call.argument<String>("defaultBibleId")!!
        val osisIdBytes = call.argument<ByteArray>("osisIdBytes")!!
        mainScope.launch { getFragmentNotification(bibleboxPath, locale, defaultBibleId, osisIdBytes, result) }
      }

      "getBooks" -> {
        val bibleboxPath = call.argument<String>("bibleboxPath")!!
        val locale = call.argument<String>("locale")!!
        mainScope.launch { getBooks(bibleboxPath, locale, result) }
      }

      else -> {
        // Any method name not listed above gets the standard not-implemented reply.
        result.notImplemented()
      }
    }
  }

  /**
   * Starts a second coroutine on a new Main scope and returns as soon as it is launched, so the
   * coroutine from onMethodCall finishes before Galdario runs. findFragment, search,
   * fragmentToPlainText and getFragmentNotification follow the same pattern.
   */
  suspend fun processSelection(bibleboxPath: String, locale: String, fragmentBytes: ByteArray, textBefore: String, selectedText: String, result: Result) {
    CoroutineScope(Dispatchers.Main).launch {
      try {
        // The Galdario call runs on the IO dispatcher; the coroutine then resumes on Main to
        // reply.
        val bytes = withContext(Dispatchers.IO) {
          Galdario.processSelection(bibleboxPath, locale, fragmentBytes, textBefore, selectedText)
        }
        result.success(bytes)
      } catch (e: Exception) {
        // An Exception from Galdario becomes a Flutter error with code and message "err" and the
        // exception as details, which the Dart side receives as a PlatformException.
        result.error("err", "err", e)
      }
    }
  }

  suspend fun findFragment(bibleboxPath: String, locale: String, defaultBibleId: String, osisIdBytes: ByteArray, result: Result) {
    CoroutineScope(Dispatchers.Main).launch {
      try {
        val bytes = withContext(Dispatchers.IO) {
          Galdario.findFragment(bibleboxPath, locale, defaultBibleId, osisIdBytes)
        }
        result.success(bytes)
      } catch (e: Exception) {
        result.error("err", "err", e)
      }
    }
  }

  /**
   * facetBytes is forwarded as it is, including null, and page arrives already defaulted by
   * onMethodCall.
   */
  suspend fun search(bibleboxPath: String, bibleId: String, query: String, page: Int, facetBytes: ByteArray?, sortBy: Int, result: Result) {
    CoroutineScope(Dispatchers.Main).launch {
      try {
        val bytes = withContext(Dispatchers.IO) {
          Galdario.search(bibleboxPath, bibleId, query, page, facetBytes, sortBy)
        }
        result.success(bytes)
      } catch (e: Exception) {
        result.error("err", "err", e)
      }
    }
  }

  suspend fun fragmentToPlainText(bibleboxPath: String, locale: String, fragmentBytes: ByteArray, result: Result) {
    CoroutineScope(Dispatchers.Main).launch {
      try {
        val bytes = withContext(Dispatchers.IO) {
          Galdario.fragmentToPlainText(bibleboxPath, locale, fragmentBytes)
        }
        result.success(bytes)
      } catch (e: Exception) {
        result.error("err", "err", e)
      }
    }
  }

  /**
   * Unlike processSelection, this method does the work directly in the coroutine launched by
   * onMethodCall and suspends it until Galdario returns. getFragment and getBooks do the same.
   */
  suspend fun getBibles(bibleboxPath: String, locale: String, result: Result) {
    try {
      val bytes = withContext(Dispatchers.IO) {
        Galdario.getBibles(bibleboxPath, locale)
      }
      // The value from Galdario is sent unchanged, so its type must be one the channel's standard
      // codec can encode.
      result.success(bytes)
    } catch (e: Exception) {
      result.error("err", "err", e)
    }
  }

  /**
   * Only the path and the OSIS bytes are passed here, with no locale or default Bible id, unlike
   * findFragment and getFragmentNotification.
   */
  suspend fun getFragment(bibleboxPath: String, osisIdBytes: ByteArray, result: Result) {
    try {
      val bytes = withContext(Dispatchers.IO) {
        Galdario.getFragment(bibleboxPath, osisIdBytes)
      }
      result.success(bytes)
    } catch (e: Exception) {
      result.error("err", "err", e)
    }
  }

  /**
   * Takes the same four arguments, in the same order, as findFragment, but calls a different
   * Galdario function.
   */
  suspend fun getFragmentNotification(bibleboxPath: String, locale: String, defaultBibleId: String, osisIdBytes: ByteArray, result: Result) {
    CoroutineScope(Dispatchers.Main).launch {
      try {
        val bytes = withContext(Dispatchers.IO) {
          Galdario.getFragmentNotification(bibleboxPath, locale, defaultBibleId, osisIdBytes)
        }
        result.success(bytes)
      } catch (e: Exception) {
        result.error("err", "err", e)
      }
    }
  }

  /**
   * Like getBibles, this method needs only the path and the locale and suspends the caller until
   * Galdario returns.
   */
  suspend fun getBooks(bibleboxPath: String, locale: String, result: Result) {
    try {
      val bytes = withContext(Dispatchers.IO) {
        Galdario.getBooks(bibleboxPath, locale)
      }
      result.success(bytes)
    } catch (e: Exception) {
      // The error shape is the same as in every other handler, so Dart code can handle failures
      // from all methods in the same way.
      result.error("err", "err", e)
    }
  }
}
