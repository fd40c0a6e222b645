/*
 * Shows a full-screen restriction notice whose wording depends on the intent's restriction type.
 * For airplane mode it also runs a countdown whose end turns the camera off through device policy.
 * onCreate binds the four views and registers the close receiver before the first render.
 * showRestriction is the single render path for onCreate and onNewIntent, and it cancels any
 * running timer first, so at most one countdown can ever fire. onDestroy undoes the timer and the
 * registration.
 */
package com.example.financedeviceagent

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Tells the user which restriction applies ("extra_restriction_type"). For AIRPLANE_MODE the camera
 * is disabled when a 10 s countdown ends; AirplaneModeReceiver re-enables it when airplane mode
 * goes off. CLOSE_WARNING_ACTIVITY closes the screen.
 */
class WarningActivity : AppCompatActivity() {

    private lateinit var iconText: TextView
    private lateinit var titleText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var countdownText: TextView
    /**
     * Null until an airplane warning starts. It is kept so that a later intent or onDestroy can
     * cancel the pending camera change.
     */
    private var countdown: CountDownTimer? = null

    /**
     * Any broadcast that matches the filter registered in onCreate finishes the screen, whatever
     * its extras.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning)

        iconText = findViewById(R.id.iconText)
        titleText = findViewById(R.id.titleText)
        descriptionText = findViewById(R.id.descriptionText)
        countdownText = findViewById(R.id.countdownText)

        // NOT_EXPORTED keeps broadcasts from other apps out. This registration is paired with the
        // unregisterReceiver call in onDestroy.
        ContextCompat.registerReceiver(
            this,
            closeReceiver,
            IntentFilter("CLOSE_WARNING_ACTIVITY"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        showRestriction(intent)
    }

    // Started SINGLE_TOP, so a new restriction type arrives here while the screen is open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showRestriction(intent)
    }

    private fun showRestriction(intent: Intent) {
        // Without this cancel, switching from AIRPLANE_MODE to CAMERA_DISABLED would leave the old
        // timer running, and it would still disable the camera 10 s later.
        countdown?.cancel()
        // A missing or unknown type matches no branch, so the texts stay as they were and no timer
        // starts.
        when (intent.getStringExtra("extra_restriction_type")) {
            "AIRPLANE_MODE" -> {
                iconText.text = "✈"
                titleText.text = "Airplane Mode Detected"
                descriptionText.text = "Turn off airplane mode. The camera will be disabled when the countdown ends."
                countdownText.visibility = View.VISIBLE
                // The countdown runs 10 s in total, with a tick every second.
                countdown = object : CountDownTimer(10000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // This rounds the remaining time up to whole seconds, so 9500 ms shows 10
                        // and 1 ms shows 1. Only onFinish writes 0.
                        countdownText.text = ((millisUntilFinished + 999) / 1000).toString()
                    }

                    override fun onFinish() {
                        countdownText.text = "0"
                        // A cancelled timer never reaches onFinish, so this runs only when the
                        // full 10 s have passed uninterrupted.
                        disableCamera()
                    }
                }.start()
            }
            "CAMERA_DISABLED" -> {
                iconText.text = "📷"
                titleText.text = "Camera Disabled"
                descriptionText.text = "Your organization has disabled the camera on this device."
                countdownText.visibility = View.GONE
            }
        }
    }

    private fun disableCamera() {
        try {
            // Without device-owner or admin rights the policy call throws, and the catch logs it
            // as an error instead of crashing the screen.
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.setCameraDisabled(ComponentName(this, MyDeviceAdminReceiver::class.java), true)
            FileLogger.log(this, "WarningActivity", "Airplane mode countdown ended. Camera disabled.")
        } catch (e: Exception) {
            FileLogger.logError(this, "WarningActivity", "Failed to disable camera after countdown", e)
        }
    }

    override fun onDestroy() {
        // Cancelling first stops a pending onFinish from touching a destroyed activity.
        countdown?.cancel()
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }
}
