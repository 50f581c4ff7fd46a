/*
 * Gives React Native the app's host: native modules from MainReactPackage and RalsaVelPackage, the
 * JS entry module and engine settings, while onCreate readies SoLoader, through which React's
 * native libraries load.
 */
package sg.gov.ralsavel

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), RalsaVelPackage())

    override fun getJSMainModuleName(): String = "index"

    // With developer support off, the bundled JS is loaded rather than fetched from a packager.
    override fun getUseDeveloperSupport(): Boolean = false

    // As MainActivity's delegate wrapper: the old architecture, on Hermes.
    override val isNewArchEnabled: Boolean = false
    override val isHermesEnabled: Boolean = true
  }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
  }
}
