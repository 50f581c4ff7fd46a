/*
 * Tests call screening end to end. screen() builds an incoming ParcelableCall, binds
 * ScreeningService through the ICallScreeningService binder as Telecom does, and runs the main
 * looper until the service answers through a fake ICallScreeningAdapter. setUp fixes the
 * ANDROID_ID, grants READ_CONTACTS and makes +6561234567 the only contact. Each test that needs a
 * backend starts one on port 8080, and tearDown stops it so that the next test can bind the port
 * again.
 */
package sg.gov.ralsavel.calls

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall

import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.sun.net.httpserver.HttpServer

import java.util.Collections

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import sg.gov.ralsavel.addContacts
import sg.gov.ralsavel.application
import sg.gov.ralsavel.idleMainLooperUntil
import sg.gov.ralsavel.startBackend
import sg.gov.ralsavel.startBackendReplying

/** Incoming calls (J2), with ScreeningService bound as Telecom binds it. */
@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
  /**
   * Synchronized because the backend's handler thread adds to it while the test thread reads it.
   */
  private val received = Collections.synchronizedList(mutableListOf<Map<String, String>>())
  private var backend: HttpServer? = null

  @Before
  fun setUp() {
    val app = application()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4f67")
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    addContacts("+6561234567")
  }

  @After
  fun tearDown() {
    backend?.stop(0)
  }

  /**
   * A null number gives a call with no handle, as for a withheld caller; responses.single() fails
   * if the service answers more than once.
   */
  private fun screen(number: String?): CallScreeningService.ParcelableCallResponse {
    val responses = mutableListOf<CallScreeningService.ParcelableCallResponse>()
    val telecom = object : ICallScreeningAdapter.Stub() {
      override fun onScreeningResponse(callId: String?, component: ComponentName?,
          response: CallScreeningService.ParcelableCallResponse?) {
        responses += response!!
      }
    }
    val call = ParcelableCall.ParcelableCallBuilder().setId("call").setHandle(number?.let { Uri.fromParts("tel", it, null) })
      .setCallDirection(Call.Details.DIRECTION_INCOMING).setChildCallIds(emptyList())
      .setConferenceableCallIds(emptyList()).createParcelableCall()
    val service = Robolectric.setupService(ScreeningService::class.java)
    ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
      .screenCall(telecom, call)
    // The wait is bounded by the default 10 seconds; if no answer comes in that time, single()
    // fails on the empty list.
    idleMainLooperUntil { responses.isNotEmpty() }
    return responses.single()
  }

  @Test
  fun telecomFindsTheServiceInTheManifest() {
    val service = application().packageManager
      .queryIntentServices(Intent(CallScreeningService.SERVICE_INTERFACE), 0).single().serviceInfo
    assertEquals(listOf(ScreeningService::class.java.name, Manifest.permission.BIND_SCREENING_SERVICE),
      listOf(service.name, service.permission))
  }

  @Test
  fun unknownNumbersGoToTheBackendWhichMayBlockThem() {
    backend = startBackend(received, "+6598765432")

    val blocked = screen("+6598765432")
    assertTrue(blocked.shouldDisallowCall())
    // A blocked call is rejected and its notification skipped, but it still goes into the call
    // log.
    assertTrue(blocked.shouldSkipNotification())
    assertFalse(blocked.shouldSkipCallLog())
    assertFalse(screen("+6587654321").shouldDisallowCall())
    assertEquals(listOf(mapOf("sender" to "+6598765432", "deviceId" to "5f2b9c0d1e3a4f67"),
      mapOf("sender" to "+6587654321", "deviceId" to "5f2b9c0d1e3a4f67")), received.toList())
  }

  @Test
  fun knownContactsAreAllowedWithoutARequest() {
    backend = startBackend(received, "+6561234567")

    assertFalse(screen("+6561234567").shouldDisallowCall())
    assertEquals(emptyList<Any>(), received.toList())
  }

  @Test
  fun callsAreAllowedWhenTheBackendCannotBeReached() {
    // No backend is started here, so the request fails to connect and the call must still be
    // allowed.
    assertFalse(screen("+6598765432").shouldDisallowCall())
  }

  @Test
  fun callsAreAllowedWhenTheBackendReplyHasNoVerdict() {
    backend = startBackendReplying("OK")
    assertFalse(screen("+6598765432").shouldDisallowCall())
    // The first server must be stopped before a second one can bind the same port.
    backend?.stop(0)
    backend = startBackendReplying("{}")
    assertFalse(screen("+6598765432").shouldDisallowCall())
  }

  @Test
  fun withheldNumbersAreAllowedWithoutARequest() {
    backend = startBackend(received)

    assertFalse(screen(null).shouldDisallowCall())
    assertEquals(emptyList<Any>(), received.toList())
  }
}
