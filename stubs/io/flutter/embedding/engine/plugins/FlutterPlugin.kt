// Stand-in for the Flutter engine's FlutterPlugin (the engine is the host program that loads the
// plugins and is not to be had here): only the members that the plugins and the example call.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also carries the engine and its texture and platform-view registries. This
     * one holds only these three values.
     */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val flutterAssets: FlutterAssets = object : FlutterAssets {},
    )

    interface FlutterAssets {
        /** As Flutter does: an app's bundled Flutter assets lie under flutter_assets/ among its assets. */
        fun getAssetFilePathByName(assetFileName: String): String = "flutter_assets/$assetFileName"
    }
}
