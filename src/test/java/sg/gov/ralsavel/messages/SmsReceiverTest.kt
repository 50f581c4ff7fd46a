/*
 * Tests SMS filtering by broadcasting SMS_RECEIVED intents whose pdus extra holds hand-built GSM
 * SMS-DELIVER PDUs. It then runs the main looper until the backend stub, the notification manager
 * or the AsyncStorage history shows the outcome. setUp resets AsyncStorage's database singleton,
 * fixes the ANDROID_ID, grants the three permissions and makes +6561234567 the only contact. It
 * also starts a backend that blocks +6598765432, which tearDown stops. history() gives the stored
 * JSON array, or null where nothing was stored.
 */
package sg.gov.ralsavel.messages

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.provider.Telephony

import com.reactnativecommunity.asyncstorage.next.StorageModule
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.util.Collections

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import sg.gov.ralsavel.Constants
import sg.gov.ralsavel.addContacts
import sg.gov.ralsavel.application
import sg.gov.ralsavel.idleMainLooperUntil
import sg.gov.ralsavel.startBackend
import sg.gov.ralsavel.startBackendReplying

/** SMS filtering (J6), with SMS_RECEIVED broadcasts carrying GSM SMS-DELIVER PDUs. */
@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
  private val received = Collections.synchronizedList(mutableListOf<Map<String, String>>())
  private lateinit var backend: HttpServer
  private lateinit var app: Application

  @Before
  fun setUp() {
    app = application()
    // The database object outlives each test's data folder.
    Class.forName("com.reactnativecommunity.asyncstorage.next.StorageDb").getDeclaredField("instance")
      .apply { isAccessible = true }.set(null, null)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4f67")
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
      Manifest.permission.POST_NOTIFICATIONS)
    addContacts("+6561234567")
    backend = startBackend(received, "+6598765432")
  }

  @After
  fun tearDown() {
    backend.stop(0)
  }

  /** An SMS-DELIVER PDU from an international number, its text in GSM 7-bit; part is (total, sequence). */
  private fun pdu(sender: String, text: String, part: Pair<Int, Int>? = null): ByteArray {
    val pdu = ByteArrayOutputStream()
    val digits = sender.removePrefix("+")
    // After an empty service-centre field, the first octet gains 0x40 when a part is given,
    // flagging a user data header; the address length counts digits, not octets.
    pdu.write(byteArrayOf(0, if (part == null) 0x04 else 0x44, digits.length.toByte(), 0x91.toByte()))
    (digits + "F").chunked(2).filter { it.length == 2 }.forEach { pdu.write("${it[1]}${it[0]}".toInt(16)) }
    pdu.write(ByteArray(9) { if (it < 2) 0 else 0x21 }) // protocol, coding scheme, time stamp
    // A concatenation header takes 6 octets and a fill bit: the text starts on the 8th septet.
    pdu.write(text.length + if (part == null) 0 else 7)
    var bits = 0
    var bitCount = 0
    if (part != null) {
      // Header of 5 octets holding one concatenation element of 3 octets: reference 42, the same
      // in every part, then the total and the sequence number.
      pdu.write(byteArrayOf(5, 0, 3, 42, part.first.toByte(), part.second.toByte()))
      // Starting with one pending zero bit puts the fill bit ahead of the first septet.
      bitCount = 1
    }
    for (septet in text) {
      // Each char's code is used as its septet, which matches GSM 7-bit for the letters, space and
      // dot used here. For example, 'R' (0x52) then 'u' (0x75) give the first octet 0xD2: R's
      // seven bits with u's low bit on top, and 6 of u's bits left pending.
      bits = bits or (septet.code shl bitCount)
      bitCount += 7
      while (bitCount >= 8) {
        pdu.write(bits and 0xFF)
        bits = bits ushr 8
        bitCount -= 8
      }
    }
    if (bitCount > 0) pdu.write(bits)
    return pdu.toByteArray()
  }

  private fun deliver(vararg pdus: ByteArray) {
    app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(*pdus))
      .putExtra("format", "3gpp"))
  }

  private fun history(): JSONArray? = runBlocking {
    StorageModule.getStorageInstance(app).getValues(listOf(Constants.ANDROID_MESSAGE_FILTERING_HISTORY_ASYNC_STORAGE_KEY))
  }.singleOrNull()?.value?.let(::JSONArray)

  private fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  @Test
  fun blockedMessagesAreKeptNewestFirstAndNotified() {
    deliver(pdu("+6598765432", "Your parcel is held. Pay the fee ", 2 to 1), pdu("+6598765432", "at this link today", 2 to 2),
      pdu("+6587654321", "See you at lunch"))
    // Waits for the one notification, for the blocked sender, and the two requests; received is
    // compared as a set, so either order passes.
    idleMainLooperUntil { notifications().size == 1 && received.size == 2 }

    val blockedText = "Your parcel is held. Pay the fee at this link today"
    assertEquals(setOf(mapOf("sender" to "+6598765432", "text" to blockedText, "deviceId" to "5f2b9c0d1e3a4f67"),
      mapOf("sender" to "+6587654321", "text" to "See you at lunch", "deviceId" to "5f2b9c0d1e3a4f67")), received.toSet())
    val history = history()!!
    val entry = history.getJSONObject(0)
    assertEquals(listOf(1, "+6598765432", blockedText, true),
      listOf(history.length(), entry.getString("sender"), entry.getString("message"),
        entry.getJSONObject("response").getBoolean("blocked")))
    val notification = notifications().single()
    assertEquals("Suspicious SMS", notification.extras.getString(Notification.EXTRA_TITLE))
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(listOf(Intent.ACTION_VIEW, Constants.ANDROID_MESSAGE_FILTERING_HISTORY_DEEP_LINK), listOf(tap.action, tap.dataString))

    deliver(pdu("+6598765432", "Last day to pay"))
    idleMainLooperUntil { notifications().size == 2 }
    assertEquals(listOf("Last day to pay", blockedText),
      history()!!.let { listOf(it.getJSONObject(0).getString("message"), it.getJSONObject(1).getString("message")) })
  }

  @Test
  fun aBackendReplyWithNoVerdictBlocksNothing() {
    backend.stop(0)
    backend = startBackendReplying("{}")
    deliver(pdu("+6598765432", "Pay the fee today"))
    // The condition never holds, so this runs the full 2 seconds, giving the reply time to arrive
    // and be acted on.
    idleMainLooperUntil(2000) { false }
    assertEquals(listOf(null, emptyList<Any>()), listOf(history(), notifications()))
  }

  @Test
  fun messagesFromContactsAreNotChecked() {
    deliver(pdu("+6561234567", "Running late"))
    idleMainLooperUntil(1000) { received.isNotEmpty() }
    assertEquals(emptyList<Any>(), received.toList())
    assertNull(history())
  }

  @Test
  fun nothingIsFilteredWithoutAllThreePermissions() {
    // READ_CONTACTS and RECEIVE_SMS stay granted; denying the notification permission alone must
    // stop all filtering, backend requests included.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    deliver(pdu("+6598765432", "Pay the fee today"))
    idleMainLooperUntil(1000) { received.isNotEmpty() }
    assertEquals(listOf(emptyList<Any>(), null, emptyList<Any>()), listOf(received.toList(), history(), notifications()))
  }
}
