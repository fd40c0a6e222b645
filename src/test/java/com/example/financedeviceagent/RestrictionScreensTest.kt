/*
 * Tests the lock and warning screens and AirplaneModeReceiver. Time is advanced through the main
 * looper clock, which is what the 10 s countdown runs on. warning builds a set-up WarningActivity
 * for one restriction type. airplaneMode calls the receiver directly with the "state" extra, as
 * the system's broadcast carries it. Provisioning decides whether the policy calls succeed.
 */
package com.example.financedeviceagent

import android.app.ActivityManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestrictionScreensTest {

    private val context = Phone.context

    /**
     * setup() has already started the countdown when this returns.
     */
    private fun warning(type: String) = Robolectric.buildActivity(
        WarningActivity::class.java,
        Intent(context, WarningActivity::class.java).putExtra("extra_restriction_type", type)
    ).setup()

    private fun WarningActivity.text(id: Int) = findViewById<TextView>(id)

    private fun airplaneMode(on: Boolean) =
        AirplaneModeReceiver().onReceive(context, Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on))

    @Test
    fun lockActivityPinsTheScreenSwallowsBackAndUnlocks() {
        Phone.provision()
        val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // Device-owner provisioning allows the screen to pin itself while it is set up.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)

        activity.onBackPressedDispatcher.onBackPressed()
        // A swallowed back press leaves the activity running.
        assertFalse(activity.isFinishing)

        context.sendBroadcast(Intent("UNLOCK_DEVICE"))
        // Registered receivers get the broadcast on the main looper, so it must run before the
        // checks.
        Phone.idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun airplaneWarningCountsDownThenDisablesTheCamera() {
        Phone.provision()
        val activity = warning("AIRPLANE_MODE").get()
        assertEquals("Airplane Mode Detected", activity.text(R.id.titleText).text)
        assertEquals(View.VISIBLE, activity.text(R.id.countdownText).visibility)
        // At 5 s the timer has not finished, so the camera is still on.
        Phone.idle(5)
        assertFalse(Phone.dpm.getCameraDisabled(Phone.admin))
        // 5 + 6 = 11 s passes the 10 s end, so onFinish has run.
        Phone.idle(6)
        assertEquals("0", activity.text(R.id.countdownText).text)
        assertTrue(Phone.dpm.getCameraDisabled(Phone.admin))
    }

    @Test
    fun switchingToTheCameraWarningHidesAndStopsTheCountdown() {
        Phone.provision()
        val controller = warning("AIRPLANE_MODE")
        controller.newIntent(Intent(context, WarningActivity::class.java).putExtra("extra_restriction_type", "CAMERA_DISABLED"))
        val activity = controller.get()
        assertEquals("Camera Disabled", activity.text(R.id.titleText).text)
        assertEquals(View.GONE, activity.text(R.id.countdownText).visibility)
        // 11 s passes the old timer's deadline. The camera staying on proves the switch cancelled
        // it.
        Phone.idle(11)
        assertFalse(Phone.dpm.getCameraDisabled(Phone.admin))
    }

    @Test
    fun countdownWithoutAdminRightsLogsTheFailedPolicyCall() {
        // Without provisioning the policy call throws, and the log entry carries an "ERROR:"
        // prefix.
        warning("AIRPLANE_MODE")
        Phone.idle(11)
        assertTrue(FileLogger.readLogs(context).contains("ERROR: Failed to disable camera after countdown"))
    }

    @Test
    fun airplaneModeOnOpensTheWarning() {
        airplaneMode(true)
        val started = shadowOf(context).nextStartedActivity
        assertEquals(WarningActivity::class.java.name, started.component?.className)
        assertEquals("AIRPLANE_MODE", started.getStringExtra("extra_restriction_type"))
    }

    @Test
    fun airplaneModeOffReenablesTheCameraAndClosesTheWarning() {
        Phone.provision()
        val activity = warning("AIRPLANE_MODE").get()
        // After 11 s the countdown has disabled the camera, so turning airplane mode off has
        // something to undo.
        Phone.idle(11)
        airplaneMode(false)
        // The close broadcast reaches the warning's receiver on the main looper.
        Phone.idle()
        assertFalse(Phone.dpm.getCameraDisabled(Phone.admin))
        assertTrue(activity.isFinishing)
    }
}
