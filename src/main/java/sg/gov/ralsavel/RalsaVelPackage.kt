/*
 * Registers the app's native modules with React Native. It supplies no view managers, and three
 * modules for call screening, settings and device, each built on the React application context
 * passed in.
 */
package sg.gov.ralsavel

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

import sg.gov.ralsavel.calls.ScreeningServiceManager
import sg.gov.ralsavel.device.DeviceManager
import sg.gov.ralsavel.settings.SettingsManager

class RalsaVelPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()

  /**
   * A new list with new module instances is built on each call.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
    listOf(ScreeningServiceManager(reactContext),
      SettingsManager(reactContext),
      DeviceManager(reactContext)).toMutableList()
}
