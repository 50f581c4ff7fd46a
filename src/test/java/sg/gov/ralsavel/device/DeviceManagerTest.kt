/*
 * Builds RalsaVelPackage's modules on a plain ReactApplicationContext and picks the one named
 * DeviceManager. It then checks that getDeviceId resolves its promise with the ANDROID_ID put into
 * the secure settings, and makes no other call.
 */
package sg.gov.ralsavel.device

import android.provider.Settings

import com.facebook.react.bridge.ReactApplicationContext

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import sg.gov.ralsavel.RalsaVelPackage
import sg.gov.ralsavel.application
import sg.gov.ralsavel.recordingPromise

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
  @Test
  fun getDeviceIdResolvesTheAndroidId() {
    val app = application()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4f67")
    // single fails unless exactly one module has that name.
    val deviceManager = RalsaVelPackage().createNativeModules(ReactApplicationContext(app))
      .single { it.name == "DeviceManager" } as DeviceManager
    val calls = mutableListOf<Any?>()
    deviceManager.getDeviceId(recordingPromise(calls))
    assertEquals(listOf("resolve", listOf("5f2b9c0d1e3a4f67")), calls)
  }
}
