/*
 * Stand-in for Expo's ReactActivityDelegateWrapper, whose Android code needs Expo's Gradle
 * autolinking and native build. It hands each call that ReactActivity makes on to the wrapped
 * delegate, and holds nothing of Expo's module system.
 */
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.modules.core.PermissionListener

import java.lang.reflect.InvocationTargetException

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {

  // The delegate's protected methods, each of one parameter at most, are out of reach from this
  // package but for reflection.
  private fun callProtected(name: String, parameterType: Class<*>? = null, argument: Any? = null): Any? {
    val parameterTypes = listOfNotNull(parameterType).toTypedArray()
    val method = ReactActivityDelegate::class.java.getDeclaredMethod(name, *parameterTypes)
    method.isAccessible = true
    try {
      return method.invoke(delegate, *parameterTypes.map { argument }.toTypedArray())
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) { callProtected("onCreate", Bundle::class.java, savedInstanceState) }
  override fun onPause() { callProtected("onPause") }
  override fun onResume() { callProtected("onResume") }
  override fun onDestroy() { callProtected("onDestroy") }
  override fun loadApp(appKey: String?) { callProtected("loadApp", String::class.java, appKey) }
  override fun getReactNativeHost(): ReactNativeHost = callProtected("getReactNativeHost") as ReactNativeHost
  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyLongPress(keyCode, event)
  /**
   * This and onNewIntent return only the wrapped delegate's answer, unlike Expo's wrapper, which
   * also asks the lifecycle listeners of Expo modules and returns true when any of them or the
   * delegate handled the event.
   */
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) =
    delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
