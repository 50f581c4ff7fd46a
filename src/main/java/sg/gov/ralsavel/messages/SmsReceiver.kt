/*
 * Screens incoming SMS broadcasts in several stages. After checking the broadcast action and the
 * required permissions, it joins each sender's message parts and drops senders found in the device
 * contacts. It then posts one classification request per remaining sender to a backend through a
 * shared Volley queue. When a reply has blocked set to true, a coroutine on the IO dispatcher
 * prepends a record to a JSON array kept in React Native AsyncStorage, then shows a high-priority
 * notification that opens a history deep link. A companion-held mutex serialises that
 * read-modify-write of the history across receiver instances, and request failures reach the same
 * callback as not blocked, so they never touch storage or notifications.
 */
package sg.gov.ralsavel.messages

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import sg.gov.ralsavel.Constants
import sg.gov.ralsavel.R
import sg.gov.ralsavel.device.DeviceUtils

class SmsReceiver : BroadcastReceiver() {
  /**
   * State lives in the companion because the system can create a new receiver instance for each
   * broadcast, so instance fields would not be shared between deliveries.
   */
  companion object {
    private val historyMutex = Mutex()
    private var sharedRequestQueue: RequestQueue? = null
  }

  /**
   * Runs synchronously only up to queuing the requests; classification results arrive later
   * through Volley's callbacks, so the callback and the coroutine it launches outlive this call.
   */
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
      Log.w(Constants.MESSAGE_FILTERING_LOG_TAG, "Received non-SMS_RECEIVED_ACTION intent")
      return;
    }

    val permissions = checkPermissions(context)
    // One missing permission stops the whole pipeline: without READ_CONTACTS the contact filter
    // cannot run, and without notification permission a block could not be reported.
    if (!permissions.areAllRequiredPermissionsGranted) {
      Log.w(Constants.MESSAGE_FILTERING_LOG_TAG,"Not all required permissions are granted; message filtering will not take place. (" +
        "READ_CONTACTS: ${permissions.isReadContactsPermissionGranted}, " +
        "RECEIVE_SMS: ${permissions.isReceiveSmsPermissionGranted}, " +
        "POST_NOTIFICATIONS: ${permissions.isPostNotificationsPermissionGranted}" +
      ")")
      return;
    }

    val senderToMessageMap = extractMessages(intent)
    val sendersNotInDeviceContactList = filterSendersInContactList(context, senderToMessageMap)
    // Only blocked results lead to work; for replies with blocked false, and for errors, the
    // callback does nothing.
    classifyMessagesWithRalsaVelApi(context, sendersNotInDeviceContactList) { blocked, response, sender, message ->
      if (blocked) {
        CoroutineScope(Dispatchers.IO).launch {
          // One writer at a time, so no entry is lost between another one's read and write.
          historyMutex.withLock { storeClassificationResponse(context, response, sender, message) }
          // The notification is sent after the lock is released, so a slow notification call never
          // holds other writers back, yet it still waits for this history write to finish.
          sendNotification(context, response, sender, message)
          Log.i(Constants.MESSAGE_FILTERING_LOG_TAG,"Sent a push notification for message: ${message} from sender: ${sender}")
        }
      }
    }
  }

  private fun checkPermissions(context: Context): PermissionsStatus {
    val readContact = checkPermission(context, Manifest.permission.READ_CONTACTS)
    val receiveSms = checkPermission(context, Manifest.permission.RECEIVE_SMS)
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu); below that it is
    // treated as granted.
    val postNotifications: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    } else {
      Log.i(Constants.MESSAGE_FILTERING_LOG_TAG,"User's device Android is < 33; notifications can be sent without permissions.")
      true
    }
    val isAllRequiredPermissionsGranted = receiveSms && readContact && postNotifications

    return PermissionsStatus(
      isAllRequiredPermissionsGranted,
      isReadContactsPermissionGranted = readContact,
      isReceiveSmsPermissionGranted = receiveSms,
      isPostNotificationsPermissionGranted = postNotifications
    )
  }

  private fun checkPermission(context: Context, permission: String): Boolean {
    return if (ContextCompat.checkSelfPermission(
        context,
        permission
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      true;
    } else {
      Log.w(Constants.MESSAGE_FILTERING_LOG_TAG, "$permission permission not granted.")
      false;
    }
  }

  private fun extractMessages(intent: Intent): HashMap<String, String> {
    // A long SMS arrives as several PDUs, each its own SmsMessage; bodies from the same sender are
    // appended in array order with no separator, so parts "Hel" and "lo" from one sender become
    // "Hello", while different senders stay separate keys.
    val messages: Array<SmsMessage> = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    val senderToMessage = HashMap<String, String>();

    for (sms in messages) {
      val sender = sms.getDisplayOriginatingAddress();
      val messageBody = sms.getDisplayMessageBody();

      if (senderToMessage.containsKey(sender)) {
        senderToMessage[sender] = senderToMessage[sender] + messageBody;
      } else {
        senderToMessage[sender] = messageBody;
      }
    }

    return senderToMessage;
  }

  private fun filterSendersInContactList(context: Context, senderToMessageMap: HashMap<String, String>): HashMap<String, String> {
    val filteredSenderToMessageMap = HashMap<String, String>();

    for ((sender, messageBody) in senderToMessageMap) {
      if (!isSenderInDeviceContactList(context, sender)) {
        filteredSenderToMessageMap[sender] = messageBody;
      }
    }

    return filteredSenderToMessageMap;
  }

  private fun isSenderInDeviceContactList(context: Context, sender: String): Boolean {
    // PhoneLookup matches the number with the contacts provider's phone-number matching rather
    // than exact string equality; the sender is URI-encoded so characters such as + or spaces
    // survive as a path segment.
    val senderUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sender))
    val projection = arrayOf(ContactsContract.PhoneLookup._ID)
    val cursor = context.contentResolver.query(
      senderUri,
      projection,
      null,
      null,
      null
    )

    // A null cursor falls through to false, so the sender counts as unknown and is still
    // classified; use closes the cursor on the return path.
    cursor?.use {
      return it.moveToFirst();
    }

    return false;
  }

  private fun classifyMessagesWithRalsaVelApi(
    context: Context,
    senderToMessageMap: HashMap<String, String>,
    completionHandler: (blocked: Boolean, response: JSONObject, sender: String, message: String) -> Unit
  ) {
    // One queue serves every broadcast, so its worker threads are started only once.
    val requestQueue = sharedRequestQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedRequestQueue = it };

    // Requests are queued without waiting, and Volley can run them concurrently, so callbacks for
    // different senders may arrive in any order.
    for ((sender, messageBody) in senderToMessageMap) {
      Log.i(Constants.MESSAGE_FILTERING_LOG_TAG, "Received message: ${messageBody} from sender: ${sender}")

      val jsonObjectRequest = classifyMessageWithRalsaVelApi(context, sender, messageBody, completionHandler)
      requestQueue.add(jsonObjectRequest)
    }
  }

  private fun classifyMessageWithRalsaVelApi(
    context: Context,
    sender: String,
    message: String,
    completionHandler: (blocked: Boolean, response: JSONObject, sender: String, message: String) -> Unit
  ): JsonObjectRequest {
    val url = "${Constants.RALSAVEL_BACKEND_BASE_URL}/check/sms-android"
    // When no device id is available, the deviceId field is left out of the body entirely rather
    // than sent as null.
    val deviceIdOptional = DeviceUtils.getDeviceId(context)
    val jsonBody = JSONObject()

    // The body takes the shape {"query": {"sender": ..., "message": {"text": ...}}, "deviceId":
    // ...}.
    val query = JSONObject()
    query.put("sender", sender)
    val messageJson = JSONObject()
    messageJson.put("text", message)
    query.put("message", messageJson)
    jsonBody.put("query", query)
    if (deviceIdOptional != null) {
      jsonBody.put("deviceId", deviceIdOptional)
    }

    // On success, blocked is read with optBoolean, which gives false when the field is missing or
    // not a boolean; on any Volley error the handler gets false and an empty object.
    val jsonObjectRequest = JsonObjectRequest(
      Request.Method.POST,
      url,
      jsonBody,
      { response ->
        val blocked = response.optBoolean("blocked");
        Log.v(Constants.MESSAGE_FILTERING_LOG_TAG, "Received response from RalsaVel backend: { \"blocked\": $blocked }");
        completionHandler(blocked, response, sender, message)
      },
      { error ->
        Log.v(Constants.MESSAGE_FILTERING_LOG_TAG, "Error while pinging RalsaVel backend: $error");
        completionHandler(false, JSONObject(), sender, message)
      }
    )

    return jsonObjectRequest;
  }

  private suspend fun storeClassificationResponse(context: Context, response: JSONObject, sender: String, message: String) {
    val storageModule = StorageModule.getStorageInstance(context);
    val key = Constants.ANDROID_MESSAGE_FILTERING_HISTORY_ASYNC_STORAGE_KEY;
    val messageFilteringHistoryEntries = storageModule.getValues(listOf(key))
    // A missing key and an empty string both mean no history yet; otherwise the stored string must
    // parse as a JSON array, or the JSONArray constructor throws.
    val messageFilteringHistoryRaw = if (messageFilteringHistoryEntries.isEmpty() || messageFilteringHistoryEntries[0].value == "") null else messageFilteringHistoryEntries[0].value
    val messageFilteringHistory: JSONArray = if (messageFilteringHistoryRaw != null) {
      JSONArray(messageFilteringHistoryRaw)
    } else {
      JSONArray()
    }

    // Newest entry first, followed by the existing history
    val updatedMessageFilterHistory: JSONArray = JSONArray()
    val currentClassificationResponseJson = JSONObject()
    currentClassificationResponseJson.put("sender", sender)
    currentClassificationResponseJson.put("message", message)
    currentClassificationResponseJson.put("dateInMilliseconds", System.currentTimeMillis())
    currentClassificationResponseJson.put("response", response)
    updatedMessageFilterHistory.put(currentClassificationResponseJson)
    // JSONArray has no insert-at-front, so a new array is built with the new record first and the
    // old entries copied after it; a stored history of two records becomes three, with the new one
    // at index 0.
    for (i in 0 until messageFilteringHistory.length()) {
      updatedMessageFilterHistory.put(messageFilteringHistory.get(i))
    }

    val updatedMessageFilterHistoryStr: String = updatedMessageFilterHistory.toString()
    // Each write replaces the whole stored string under one key, and nothing trims old records, so
    // the array grows by one record per blocked message.
    storageModule.setValues(listOf(Entry(key, updatedMessageFilterHistoryStr)))
  }

  @SuppressLint("MissingPermission")
  fun sendNotification(context: Context, response: JSONObject, sender: String, message: String) {
    // The channel is registered before every notification; registering an id that already exists
    // does not create a second channel.
    createNotificationChannel(context)
    displayNotification(context, response, sender, message)
  }

  private fun createNotificationChannel(context: Context) {
    // Channels exist only from API 26 (O); below that NotificationCompat ignores the channel id
    // given to the builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Log.v(Constants.MESSAGE_FILTERING_LOG_TAG, "Notification channel not created as device is below 26")
      return
    }
    Log.v(Constants.MESSAGE_FILTERING_LOG_TAG, "Creating notification channel")

    val name = "RalsaVel Notifications"
    val descriptionText = "Notifications for RalsaVel"
    val importance = NotificationManager.IMPORTANCE_HIGH
    val mChannel = NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, importance)
    mChannel.description = descriptionText;
    mChannel.enableVibration(true)
    // The pattern alternates off and on durations in milliseconds: wait 0, vibrate 200, wait 0,
    // vibrate 200.
    mChannel.vibrationPattern = longArrayOf(0, 200, 0, 200)
    mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    // Register the channel with the system. You can't change the importance
    // or other notification behaviors after this.
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(mChannel)
  }

  private fun displayNotification(context: Context, response: JSONObject, sender: String, message: String) {
    // The title text names the sender, while the full message body appears only in the expanded
    // BigTextStyle view.
    val notificationBody = "${sender} sent you a suspicious message. We've reported it to the authorities to keep you safe.";
    val historyURI = Constants.ANDROID_MESSAGE_FILTERING_HISTORY_DEEP_LINK.toUri()
    val intent = Intent(Intent.ACTION_VIEW, historyURI)
    // NEW_TASK is needed when starting an activity from a non-activity context; CLEAR_TASK clears
    // any existing task of the target activity before it opens on the history link.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // Request code 0 and identical intents mean every notification shares one PendingIntent, and
    // all of them open the same history link.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

    val builder = NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_ralsavel_notification)
      .setColor(ContextCompat.getColor(context, R.color.notification_icon_background_color))
      .setContentTitle("Suspicious SMS")
      .setContentText(notificationBody)
      .setStyle(
        NotificationCompat.BigTextStyle()
          .bigText(message)
      )
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setShowWhen(true)
      .setContentIntent(pendingIntent)

    val notificationManager = NotificationManagerCompat.from(context)

    // Permission is checked again at display time; if it is denied, the notification is skipped
    // with no log.
    if (ActivityCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      Log.v(Constants.MESSAGE_FILTERING_LOG_TAG, "Sending push notification")
      // A random id from 1 to Int.MAX_VALUE makes each notification a separate entry instead of
      // replacing an earlier one that used a fixed id.
      val notificationId = (1..Int.MAX_VALUE).random()
      notificationManager.notify(notificationId, builder.build())
    }
  }
}
