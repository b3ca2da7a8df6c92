/*
 * Registers with React Native the two native modules that JavaScript can call, one for AR and one
 * for Custom Tabs, and no view managers.
 */
package de.brimelin

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import de.brimelin.ar.ARModuleAndroid
import de.brimelin.customTabs.CustomTabsManager

class AppPackage : ReactPackage {

    /**
     * The test host looks up modules in this list by name with single(), so each module's name
     * must be unique.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ARModuleAndroid(reactContext), CustomTabsManager(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
