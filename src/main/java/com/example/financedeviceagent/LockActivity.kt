/*
 * Shows a full-screen lock that pins this app's task in lock task mode and keeps it there until an
 * "UNLOCK_DEVICE" broadcast arrives. onCreate gets the device policy service and then enters kiosk
 * mode. It also consumes back presses and registers the unlock receiver. The receiver leaves lock
 * task and closes the activity. Registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.example.financedeviceagent

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class LockActivity : AppCompatActivity() {

    private lateinit var dpm: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    private lateinit var androidId: String

    /**
     * Stops lock task before finishing, so the task is unpinned when the activity closes.
     */
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopLockTask()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, MyDeviceAdminReceiver::class.java)
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        enableKioskMode()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back navigation is swallowed while the device is locked.
            }
        })

        // From API 33, a receiver registered at runtime must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app or the system. Both
        // branches use the same filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(unlockReceiver, IntentFilter("UNLOCK_DEVICE"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Usado para compatibilidad con versiones anteriores
            ContextCompat.registerReceiver(
                this,
                unlockReceiver,
                IntentFilter("UNLOCK_DEVICE"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * The package must be on the lock-task list before startLockTask(), or the call falls back to
     * user-confirmed screen pinning. setLockTaskPackages needs the admin to be device owner or an
     * affiliated profile owner.
     */
    private fun enableKioskMode() {
        dpm.setLockTaskPackages(adminComponent, arrayOf(packageName))
        startLockTask()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(unlockReceiver)
    }
}
