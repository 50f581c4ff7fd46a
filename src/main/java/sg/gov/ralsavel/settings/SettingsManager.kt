/*
 * Exposes to React Native JavaScript one call that opens the system settings page for this app's
 * own package.
 */
package sg.gov.ralsavel.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SettingsManager(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "SettingsManager"
    }

    @ReactMethod
    fun openApplicationDetailsSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", reactContext.getPackageName(), null);
        intent.setData(uri)
        // NEW_TASK is required when starting from the application context, which is not an
        // activity; CLEAR_TASK clears any task already holding that screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ActivityCompat.startActivity(reactContext, intent, null)
    }
}
