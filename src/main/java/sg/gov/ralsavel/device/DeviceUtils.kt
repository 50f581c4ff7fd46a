package sg.gov.ralsavel.device

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceUtils {
  /**
   * The device's ANDROID_ID, or null where the device has none.
   */
  @SuppressLint("HardwareIds")
  fun getDeviceId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
