package sg.gov.ralsavel.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONException
import org.json.JSONObject

import sg.gov.ralsavel.Constants
import sg.gov.ralsavel.device.DeviceUtils

/**
 * Every incoming call must get exactly one respondToCall. It comes straight away for known
 * contacts, and otherwise once the backend request succeeds or fails.
 */
class ScreeningService : CallScreeningService() {

  companion object {
    private var requestQueue: RequestQueue? = null
  }

  override fun onScreenCall(callDetails: Call.Details) {
    if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
      return // Only screen incoming calls.
    }

    // A withheld or private number has no handle: there is nothing to check, so the call is allowed.
    val handle = callDetails.getHandle() ?: return respondToCall(callDetails, CallResponse.Builder().build())
    // The raw number from the handle is used without normalisation, so the contact lookup and the
    // backend receive the same string.
    val sendingPhoneNumberRaw = handle.schemeSpecificPart.toString()
    val context: Context = this
    // Known contacts are allowed without a network request. Without READ_CONTACTS, every incoming
    // call is checked by the backend.
    if (checkReadContactsPermission(context) && isNumberInContacts(context, sendingPhoneNumberRaw)) {
      respondToCall(callDetails, CallResponse.Builder().build())
      return
    }

    // One queue serves every call, so its dispatcher threads are started only once.
    val ralsaVelRequestQueue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
    val ralsaVelRequestUrl =
      "${Constants.RALSAVEL_BACKEND_BASE_URL}/check/call-android"
    // When this is null, the deviceId field is left out of the request.
    val deviceId: String? = DeviceUtils.getDeviceId(context)
    val ralsaVelPingRequest: StringRequest = object : StringRequest(
      Request.Method.POST,
      ralsaVelRequestUrl,
      Response.Listener<String?> { response: String? ->
        // Only an explicit true in blocked rejects the call. False, a reply that is not JSON or has
        // no blocked, or an error response, lets it ring normally.
        val blocked = try { JSONObject(response).getBoolean("blocked") } catch (e: JSONException) { false }
        if (blocked) {
          respondToCall(
            callDetails,
            CallResponse.Builder()
              .setDisallowCall(true) // -> BLOCKED call.
              .setSkipNotification(true) // -> DO NOT show a notification to the user.
              .setSkipCallLog(false) // -> Keep the call in the call log.
              .build()
          )
          return@Listener
        }
        // Call is allowed. Uses the default Phone app to handles it.
        respondToCall(callDetails, CallResponse.Builder().build())
      },
      Response.ErrorListener { error ->
        Log.v(Constants.CALL_BLOCKING_LOG_TAG, "Error while pinging RalsaVel backend: $error")
        // In case of any errors, log them and still allow an incoming call.
        respondToCall(callDetails, CallResponse.Builder().build())
      }) {
      // Volley sends these as form-encoded POST fields, not as a JSON body. The sender field is
      // always present.
      override fun getParams(): Map<String, String> {
        val formParams: MutableMap<String, String> = HashMap<String, String>()
        formParams.put("sender", sendingPhoneNumberRaw)
        deviceId?.let {
          formParams.put("deviceId", it)
        }
        return formParams
      }
    }
    ralsaVelRequestQueue.add(ralsaVelPingRequest)
  }
  
  private fun checkReadContactsPermission(context: Context): Boolean {
    return when {
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS
      ) == PackageManager.PERMISSION_GRANTED -> {
        true
      }
      else -> {
        Log.w(Constants.CALL_BLOCKING_LOG_TAG, "android.permission.READ_CONTACTS permission not granted.")
        false
      }
    }
  }

  /**
   * PhoneLookup compares phone numbers rather than exact text, so a stored number with a country
   * code can still match one dialled without it.
   */
  private fun isNumberInContacts(context: Context, number: String): Boolean {
// Default app/phone number format. Does not necessarily contain country codes.
    val contactsUri = Uri.withAppendedPath(
      ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
      Uri.encode(number)
    )
    val contactProjection =
      arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)

    // Any returned row counts as a contact. A null cursor counts as no match.
    val contactsCursor: Cursor? = context.contentResolver.query(
      /* uri = */ contactsUri,
      /* projection = */ contactProjection,
      /* selection = */ null,
      /* selectionArgs = */ null,
      /* sortOrder = */null,
    )
    contactsCursor?.use {
      if (it.moveToFirst()) {
        return true
      }
    }
    return false
  }
}
