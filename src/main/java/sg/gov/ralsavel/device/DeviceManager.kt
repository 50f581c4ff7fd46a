/*
 * Exposes a device identifier to React Native JavaScript: getDeviceId resolves the caller's
 * promise with whatever DeviceUtils.getDeviceId returns for this app context.
 */
package sg.gov.ralsavel.device

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DeviceManager(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  @ReactMethod
  fun getDeviceId(promise: Promise) {
    promise.resolve(DeviceUtils.getDeviceId(reactContext))
  }

  override fun getName(): String {
    // JavaScript finds this module in NativeModules under this name.
    return "DeviceManager"
  }

}
