/*
 * Tests the JS-callable native modules as the app's own React host creates them. setUp builds
 * MainActivity with Robolectric and resumes a fresh ReactApplicationContext with it, so the
 * activity becomes that context's current one. module() takes the host's packages, builds only
 * RalsaVelPackage's modules on that context and keeps the one of the wanted class. Each test then
 * checks the calls recorded on its promise, or the Intent that was started.
 */
package sg.gov.ralsavel

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Settings

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import sg.gov.ralsavel.calls.ScreeningServiceManager
import sg.gov.ralsavel.settings.SettingsManager

/** The modules that JS calls (J3, J4), as the app's React host hands them out. */
@RunWith(RobolectricTestRunner::class)
class JsModulesTest {
  private lateinit var activity: MainActivity
  private lateinit var reactContext: ReactApplicationContext

  @Before
  fun setUp() {
    val app = application()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    reactContext = ReactApplicationContext(app)
    reactContext.onHostResume(activity)
  }

  /**
   * reactContext is read at each call, so a test that replaces it first gets modules on the new
   * context; single() fails if no module, or more than one, is of type T.
   */
  private inline fun <reified T : NativeModule> module(): T =
    (application() as ReactApplication).reactNativeHost.reactInstanceManager.packages
      .flatMap { if (it is RalsaVelPackage) it.createNativeModules(reactContext) else emptyList() }
      .filterIsInstance<T>().single()

  @Test
  fun checkIfDefaultCallScreeningAppResolvesWhetherTheRoleIsHeld() {
    shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    val calls = mutableListOf<Any?>()
    module<ScreeningServiceManager>().checkIfDefaultCallScreeningApp(recordingPromise(calls))
    assertEquals(listOf("resolve", listOf(true)), calls)
  }

  @Test
  fun checkIfDefaultCallScreeningAppRejectsWithoutAnActivity() {
    // This context is never resumed with the activity, so it has no current activity to start the
    // role request from.
    reactContext = ReactApplicationContext(application())
    val calls = mutableListOf<Any?>()
    module<ScreeningServiceManager>().checkIfDefaultCallScreeningApp(recordingPromise(calls))
    assertEquals("reject", calls[0])
    assertEquals("Activity error", (calls[1] as List<*>)[0])
  }

  @Test
  fun requestToBeDefaultCallScreeningAppResolvesTheRoleDialogsResult() {
    val screeningServiceManager = module<ScreeningServiceManager>()
    fun request(resultCode: Int, answeredAfterMillis: Long): List<Any?> {
      val calls = mutableListOf<Any?>()
      screeningServiceManager.requestToBeDefaultCallScreeningApp(recordingPromise(calls))
      val roleRequest = shadowOf(activity).nextStartedActivityForResult
      assertEquals(RoleManager.ROLE_CALL_SCREENING, roleRequest.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
      Thread.sleep(answeredAfterMillis) // the module reads the wall clock
      // Sent through reactContext, the result reaches the listeners registered on that context,
      // with the request code the module started the dialog with.
      reactContext.onActivityResult(activity, roleRequest.requestCode, resultCode, null)
      return calls
    }
    assertEquals(listOf("resolve", listOf("granted")), request(Activity.RESULT_OK, 0))
    // The same RESULT_CANCELED gives never_ask_again when answered at once and denied when
    // answered 600 ms later, so the module's time limit lies between the two.
    assertEquals(listOf("resolve", listOf("never_ask_again")), request(Activity.RESULT_CANCELED, 0))
    assertEquals(listOf("resolve", listOf("denied")), request(Activity.RESULT_CANCELED, 600))
  }

  @Test
  fun openApplicationDetailsSettingsOpensThisAppsPage() {
    module<SettingsManager>().openApplicationDetailsSettings()
    val started = shadowOf(application()).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
    assertEquals("package:sg.gov.ralsavel", started.dataString)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
  }
}
