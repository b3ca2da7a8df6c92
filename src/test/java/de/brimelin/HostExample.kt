package de.brimelin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.browser.customtabs.CustomTabsService
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val GOOGLE_APP = "com.google.android.googlequicksearchbox"
const val CHROME = "com.android.chrome"

/**
 * Stands in for React Native's JavaScript side, which can't run on the JVM, and plays the device
 * under Robolectric. Surefire's default includes leave it out; run it with
 * `mvn -B -q test -Dtest=HostExample -Dmodel=<model URL> -Dtitle=<article name> -Durl=<page URL> [-Dapps=<package>,…]`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // Blank entries are dropped, so an empty -Dapps installs nothing at all.
        val apps = System.getProperty("apps", "$GOOGLE_APP,$CHROME").split(',').filter { it.isNotBlank() }
        // Every app but the Google app gets a browser activity and, by default, the Custom Tabs
        // service.
        for (app in apps) Device.install(app, browser = app != GOOGLE_APP)
        val host = ReactHost()
        // Resumed before any call so that openCustomTab has a foreground activity to start from.
        host.resume()

        val opened = RecordingPromise()
        // A missing -Dmodel or -Dtitle reaches openAR as null.
        host.call("ARModuleAndroid", "openAR", System.getProperty("model"), System.getProperty("title"), opened)
        println("openAR: $opened")
        // startedIntents drains what it reads, so the later listing shows only what openCustomTab
        // started or bound.
        Device.startedIntents().forEach { println("  ${describe(it)}") }

        val available = RecordingPromise()
        host.call("CustomTabsManager", "isAvailable", available)
        println("isAvailable: $available")

        println("openCustomTab:")
        host.call("CustomTabsManager", "openCustomTab", System.getProperty("url"))
        Device.startedIntents().forEach { println("  ${describe(it)}") }
    }
}

/**
 * Bundle.get is deprecated, but it prints each extra whatever its type.
 */
@Suppress("DEPRECATION")
private fun describe(intent: Intent) = buildString {
    append(intent.action)
    intent.`package`?.let { append(" package=$it") }
    intent.data?.let { append(" data=$it") }
    if (intent.flags != 0) append(" flags=0x${Integer.toHexString(intent.flags)}")
    // Keys are sorted so the printed extras keep the same order from run to run.
    intent.extras?.let { extras -> append(" extras=" + extras.keySet().sorted().joinToString(prefix = "{", postfix = "}") { "$it=${extras.get(it)}" }) }
}

/** What React Native's own host does: builds the context, takes the modules from AppPackage. */
class ReactHost {
    private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    private val modules: List<NativeModule> = AppPackage().createNativeModules(context)

    /** Makes an activity the foreground one, as React Native's host does on resume. */
    fun resume(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

    /** Calls a `@ReactMethod` on the module that JavaScript names, as the bridge does. */
    fun call(module: String, method: String, vararg args: Any?) {
        // single throws unless exactly one module has the name and exactly one annotated method
        // has it, so overloads fail here.
        val target = modules.single { it.name == module }
        // Reflection checks nothing ahead of time, so the argument count and types must match the
        // method, the promise included.
        target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(target, *args)
    }
}

/** The device's apps and what Android was asked to start or bind. */
object Device {
    /** A browser handles https links; customTabs adds the Custom Tabs service. */
    fun install(packageName: String, enabled: Boolean = true, browser: Boolean = false, customTabs: Boolean = browser) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                this.enabled = enabled
            }
        })
        // The https VIEW filter is what lets this package resolve https links as a browser.
        if (browser) {
            val activity = ComponentName(packageName, "$packageName.Browser")
            packageManager.addActivityIfNotPresent(activity)
            packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        }
        if (customTabs) {
            val service = ComponentName(packageName, "$packageName.CustomTabs")
            packageManager.addServiceIfNotPresent(service)
            packageManager.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        }
    }

    /** Activities started, then services started or bound, each taken once. */
    fun startedIntents(): List<Intent> {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { application.nextStartedActivity }.toList() +
            generateSequence { application.nextStartedService }.toList()
    }
}

/** The Promise that JavaScript would get; it records the outcome instead of crossing the bridge. */
class RecordingPromise : Promise {
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        // React Native's own Promise reports a rejection without a code under this one.
        this.code = code ?: "EUNSPECIFIED"
        // Falls back to the throwable's message so toString still shows a reason.
        this.message = message ?: throwable?.message
    }

    /**
     * Every overload goes through the four-argument reject, so code and message are filled in one
     * way.
     */
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("Prefer passing a code")
    override fun reject(message: String) = reject(null, message, null, null)

    /**
     * Code is always set on rejection, so it alone tells the two outcomes apart.
     */
    override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
