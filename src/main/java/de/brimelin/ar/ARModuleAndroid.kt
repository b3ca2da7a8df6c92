/*
 * Exposes a React Native method that opens a 3D model in Google's Scene Viewer through the Google
 * app. openAR first calls isAppInstalled to check that the Google app is present and enabled. It
 * then builds a Scene Viewer link and starts an activity. Each path settles the promise exactly
 * once: resolve(true) after startActivity returns, or reject with GOOGLE_APP_UNAVAILABLE or
 * INTENT_ERROR.
 */
package de.brimelin.ar

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ARModuleAndroid(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ARModuleAndroid"

    @ReactMethod
    fun openAR(modelUrl: String, articleName: String? = null, promise: Promise) {
        if (!isAppInstalled("com.google.android.googlequicksearchbox")) promise.reject("GOOGLE_APP_UNAVAILABLE", "google app is not installed")
        else {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // For example, modelUrl "m.glb" and articleName "Chair" give
                    // .../scene-viewer/1.1?file=m.glb&mode=ar_preferred&resizable=false&title=Chair,
                    // and the title parameter is left out when articleName is null.
                    val uriBuilder = Uri.parse("https://arvr.google.com/scene-viewer/1.1").buildUpon()
                        .appendQueryParameter("file", modelUrl)
                        .appendQueryParameter("mode", "ar_preferred")
                        .appendQueryParameter("resizable", "false")

                    articleName?.let { uriBuilder.appendQueryParameter("title", it) }
                    data = uriBuilder.build()

                    `package` = "com.google.android.googlequicksearchbox"
                    // This flag is required because startActivity runs on the application context
                    // rather than on an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                reactContext.startActivity(intent)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("INTENT_ERROR", "failed to launch scene viewer", e)
            }
        }
    }

    /**
     * Returns true only when the package is found, its applicationInfo is non-null and it is
     * enabled. NameNotFoundException maps to false, while any other exception propagates to the
     * caller.
     */
    fun isAppInstalled(packageName: String): Boolean = try {
        @Suppress("DEPRECATION")
        reactContext.packageManager.getPackageInfo(packageName, 0).applicationInfo?.enabled == true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
