/*
 * Exposes two promise-based calls to JavaScript for the Android call-screening role: one reports
 * whether the app holds the role, and the other opens the system dialog that requests it. The
 * request call stores its promise and the launch time in fields. The listener registered at
 * construction later settles that promise when the dialog's activity result arrives, so those
 * fields must be set before the activity starts.
 */
package sg.gov.ralsavel.calls

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import sg.gov.ralsavel.Constants

class ScreeningServiceManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ScreeningServiceManager"
  
  /**
   * Set by the request method and read by the listener. It holds only the latest request, so a
   * second request made before the first returns replaces it.
   */
  private var callScreeningRequestPromise: Promise? = null
  /**
   * Epoch milliseconds when the dialog was launched, used to time how quickly a cancel came back.
   */
  private var timeWhenCallScreeningRequested: Long = 0

  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode == CALL_SCREENING_APP_REQUEST) {
        // A result with this request code but no stored promise is logged and dropped.
        if (callScreeningRequestPromise == null) {
          Log.e(Constants.CALL_BLOCKING_LOG_TAG, "`callScreeningRequestPromise` was not stored")
          return
        }

        // Only OK and CANCELED are handled, and any other result code settles nothing.
        when (resultCode) {
          Activity.RESULT_OK -> {
            callScreeningRequestPromise!!.resolve(GRANTED)
          }
          Activity.RESULT_CANCELED -> {
            // User likely pressed 'back' to exit the dialog. Or, they may have pressed 'No thanks'.
            // We have to identify the case where they have selected 'RalsaVel' as the screening app but pressed 'Back'.
            val responseTime = System.currentTimeMillis() - timeWhenCallScreeningRequested
            // For example, a cancel 300 ms after launch resolves never_ask_again, while one after
            // 2000 ms resolves denied.
            if (responseTime < DURATION_THRESHOLD) {
              // Duration to respond is less than 0.5s, it is likely that the user selected 'RalsaVel' but pressed 'back' incorrectly.
              callScreeningRequestPromise!!.resolve(NEVER_ASK_AGAIN)
            } else {
              callScreeningRequestPromise!!.resolve(DENIED)
            }
          }
        }
      }
    }
  }

  /**
   * Registered here so the listener is in place before any request can start the dialog.
   */
  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  companion object {
    const val CALL_SCREENING_APP_REQUEST = 1 // Arbitrary constant
    const val DURATION_THRESHOLD: Int = 500 // Threshold for determining if the user pressed 'back' (0.5 seconds)
    const val E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST"
    const val GRANTED = "granted"
    const val DENIED = "denied"
    const val NEVER_ASK_AGAIN = "never_ask_again"
    const val ACTIVITY_ERROR = "Activity error"
    const val REQUEST_ERROR = "Request error"
  }

///////////////// CALL SCREEENING /////////////////////
  @ReactMethod
  fun checkIfDefaultCallScreeningApp(promise: Promise) {
    // The role APIs need API 29, so older versions resolve false instead of rejecting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val currentActivity = getCurrentActivity()
      if(currentActivity == null) {
        promise.reject(ACTIVITY_ERROR, Error(E_ACTIVITY_DOES_NOT_EXIST))
        return
      }

      val roleManager = currentActivity.getSystemService(Context.ROLE_SERVICE) as RoleManager
      
      // Resolves a boolean, whereas the request method resolves one of the string constants.
      promise.resolve(roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING))
    } else {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun requestToBeDefaultCallScreeningApp(promise: Promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val currentActivity = getCurrentActivity()
      if(currentActivity == null) {
        promise.reject(ACTIVITY_ERROR, Error(E_ACTIVITY_DOES_NOT_EXIST))
        return
      }

      val roleManager = currentActivity.getSystemService(Context.ROLE_SERVICE) as RoleManager
      val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)

      // Both fields are written before the activity starts because the listener reads them when
      // the result returns.
      callScreeningRequestPromise = promise
      timeWhenCallScreeningRequested = System.currentTimeMillis()
      currentActivity.startActivityForResult(intent, CALL_SCREENING_APP_REQUEST)
    } else {
      // Unlike the check method, this rejects on older versions, since there is no dialog to show.
      promise.reject(REQUEST_ERROR, Error("Android version not supported ${Build.VERSION.SDK_INT}. Requires Android API 29 or higher."))
    }
  }
}
