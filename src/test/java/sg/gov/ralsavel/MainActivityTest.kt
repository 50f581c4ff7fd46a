/*
 * Checks in one test that launching MainActivity shows the boot splash dialog above a React root
 * view for the RalsaVel component. It also checks that the manifest sends both the launcher intent
 * and a browsable VIEW of the history deep link to MainActivity.
 */
package sg.gov.ralsavel

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup

import com.facebook.react.ReactRootView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithTheBootSplashOverTheRalsaVelComponent() {
    val app = application()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    // The splash is a dialog, so the content frame's first child is still the React root view.
    val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("RalsaVel", rootView.jsModuleName)

    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    val historyLink = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ANDROID_MESSAGE_FILTERING_HISTORY_DEEP_LINK))
      .addCategory(Intent.CATEGORY_BROWSABLE)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(historyLink, 0)!!.activityInfo.name)
  }
}
