/*
 * Reacts to airplane mode changes: turning the mode on opens WarningActivity tagged with the
 * AIRPLANE_MODE restriction type. Turning it off lifts any camera block held by the
 * MyDeviceAdminReceiver admin, then broadcasts CLOSE_WARNING_ACTIVITY to this app's package only,
 * so an open warning can close itself.
 */
package com.example.financedeviceagent

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class AirplaneModeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        if (intent.action == Intent.ACTION_AIRPLANE_MODE_CHANGED) {
            // The "state" extra holds the new mode; if it is missing, false is read and the off
            // path runs.
            val isTurningOn = intent.getBooleanExtra("state", false)

            Log.d("AirplaneModeReceiver", "Airplane mode changed: ON = $isTurningOn")

            if (isTurningOn) {
                // --- AIRPLANE MODE IS ON ---

                val warningIntent = Intent(context, WarningActivity::class.java).apply {
                    putExtra(
                        "extra_restriction_type",
                        "AIRPLANE_MODE"
                    )
                    // NEW_TASK is needed to start an activity from a receiver context. SINGLE_TOP
                    // reuses a warning already on top.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                context.startActivity(warningIntent)

            } else {
                // --- AIRPLANE MODE IS OFF ---

                // Re-enable the camera when the device exits airplane mode.
                try {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val adminComponentName = ComponentName(context, MyDeviceAdminReceiver::class.java)
                    // A failure here is logged and still lets the close broadcast below go out.
                    if (dpm.getCameraDisabled(adminComponentName)) {
                        dpm.setCameraDisabled(adminComponentName, false)
                        Log.d("AirplaneModeReceiver", "Camera successfully re-enabled on Airplane Mode OFF.")
                    }
                } catch (e: Exception) {
                    Log.e("AirplaneModeReceiver", "Failed to re-enable camera", e)
                }

                val closeIntent = Intent("CLOSE_WARNING_ACTIVITY").apply {
                    setPackage(context.packageName)
                }
                context.sendBroadcast(closeIntent)
            }
        }
    }
}
