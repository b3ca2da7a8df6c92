/*
 * Opens URLs in Custom Tabs and reports whether any installed browser supports them. On each call,
 * openCustomTab binds to Chrome's Custom Tabs service and keeps that connection in a field so the
 * next call can unbind it. The connection callbacks fill and clear customTabsSession, and the
 * intent builder uses whatever session exists at launch time. isAvailable lists the activities
 * that handle an https link and keeps only the packages that also resolve the Custom Tabs service
 * action and are enabled.
 */
package de.brimelin.customTabs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CustomTabsManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private var reactContext: ReactApplicationContext = reactContext
    /**
     * Written only by the connection callbacks and null until the first connect. When it is null,
     * the builder gets no session and the tab still opens.
     */
    private var customTabsSession: CustomTabsSession? = null
    /**
     * Holds only the most recent binding, so at most one connection from this module stays bound
     * at a time.
     */
    private var serviceConnection: CustomTabsServiceConnection? = null

    override fun getName(): String {
        return "CustomTabsManager"
    }

    @ReactMethod
    fun openCustomTab(url: String) {
        // With no foreground activity the call returns silently, without binding or launching
        // anything.
        val activity = currentActivity ?: return

        val uri = Uri.parse(url)

        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0L)
                customTabsSession = client.newSession(object : CustomTabsCallback() {})
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                customTabsSession = null
            }
        }

        // Binding is asynchronous, so the session set in the callback is usually still null when
        // the builder below runs on a first call. The previous call's binding is released first.
        serviceConnection?.let { reactContext.unbindService(it) }
        serviceConnection = connection
        // The bind target is fixed to com.android.chrome, while launchUrl below runs whether or
        // not this bind succeeds.
        CustomTabsClient.bindCustomTabsService(reactContext, "com.android.chrome", connection)

        val customTabsIntent = CustomTabsIntent.Builder(customTabsSession)
            .setShowTitle(true)
            .build()

        customTabsIntent.launchUrl(activity, uri)
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        val packageManager = reactContext.packageManager
        // This link only has to be an https URL so that browsers show up as handlers, and it is
        // never opened.
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.musicstore.example"))

        val resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0)

        val packagesSupportingCustomTabs: MutableList<String> = ArrayList()
        for (info in resolvedActivityList) {
            // Browsers that handle web links and also provide a Custom Tabs service
            val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")

            serviceIntent.setPackage(info.activityInfo.packageName)

            if (packageManager.resolveService(serviceIntent, 0) != null) {
                var applicationInfo: ApplicationInfo? = null
                try {
                    // If the package cannot be found, applicationInfo stays null and the package
                    // is skipped.
                    applicationInfo = packageManager.getApplicationInfo(info.activityInfo.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                }
                if (applicationInfo != null && applicationInfo.enabled) {
                    packagesSupportingCustomTabs.add(info.activityInfo.packageName)
                }
            }
        }

        // Only emptiness is checked, so a package listed twice does not change the result.
        promise.resolve(packagesSupportingCustomTabs.isNotEmpty())
    }

}
