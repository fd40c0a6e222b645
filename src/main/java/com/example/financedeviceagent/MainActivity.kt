/*
 * Shows a setup status and the FileLogger log, and once provisioning is done it registers the
 * device with the backend and starts DeviceControlService. onCreate wires the refresh and clear
 * buttons and reads ANDROID_ID. It then either starts the main flow or shows a setup message.
 * onResume checks again, since setup can finish while the activity exists. isInitialized lets the
 * flow run only once per activity instance. Registration reads the camera policy and reports it
 * through ApiClient. ApiClient's callbacks update the views on the UI thread.
 */
package com.example.financedeviceagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var androidId: String
    private lateinit var statusText: TextView
    private lateinit var logTextView: TextView
    /**
     * A plain field not saved to the Bundle, so a recreated activity starts at false and can run
     * the flow again.
     */
    private var isInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        logTextView = findViewById(R.id.logTextView)

        findViewById<Button>(R.id.btnRefreshLogs).setOnClickListener {
            loadLogs()
        }

        findViewById<Button>(R.id.btnClearLogs).setOnClickListener {
            FileLogger.clearLogs(this)
            loadLogs()
        }

        // Settings.Secure.getString can return null, which becomes "unknown_id".
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_id"
        FileLogger.log(this, "MainActivity", "onCreate called. AndroidId: $androidId")
        
        loadLogs()

        // When setup is not yet done, onResume starts the flow later.
        if (ProvisioningHelper.isSetupComplete(this)) {
            initializeMainFlow()
        } else {
            FileLogger.log(this, "MainActivity", "Provisioning in progress. Delaying flow initialization.")
            statusText.text = "Setting up device...\nThis phone belongs to your organization."
        }
    }

    override fun onResume() {
        super.onResume()
        FileLogger.log(this, "MainActivity", "onResume called. isSetupComplete: ${ProvisioningHelper.isSetupComplete(this)}, isInitialized: $isInitialized")
        loadLogs()
        // onResume also runs right after onCreate. If setup was already complete, isInitialized is
        // true by then and this branch is skipped.
        if (ProvisioningHelper.isSetupComplete(this) && !isInitialized) {
            FileLogger.log(this, "MainActivity", "Provisioning complete on resume. Starting main flow.")
            initializeMainFlow()
        }
    }

    private fun loadLogs() {
        runOnUiThread {
            // runOnUiThread runs the block at once when already on the main thread, so the button
            // handlers refresh synchronously.
            logTextView.text = FileLogger.readLogs(this)
        }
    }

    private fun initializeMainFlow() {
        // The guard covers a call from onCreate followed by one from onResume.
        if (isInitialized) return
        isInitialized = true
        FileLogger.log(this, "MainActivity", "Initializing Main Flow (registerDevice and start service)")
        
        // registerDevice only starts an asynchronous call, so the service starts without waiting
        // for the registration result.
        registerDevice()
        startDeviceControlService()
    }

    private fun startDeviceControlService() {
        FileLogger.log(this, "MainActivity", "Attempting to start DeviceControlService")
        val intent = Intent(this, DeviceControlService::class.java)
        try {
            // A service started this way must call startForeground soon or the system stops it.
            // The catch keeps a refused start, for example from the background on newer API
            // levels, from crashing the activity.
            startForegroundService(intent)
            FileLogger.log(this, "MainActivity", "startForegroundService/startService completed successfully.")
        } catch (e: Exception) {
            FileLogger.logError(this, "MainActivity", "Failed to start DeviceControlService", e)
        }
    }

    private fun registerDevice() {
        FileLogger.log(this, "MainActivity", "Starting registerDevice API call")
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(this, MyDeviceAdminReceiver::class.java)
        
        // If the query throws, camera state is reported as false (not disabled).
        val currentCameraState = try {
            val state = dpm.getCameraDisabled(admin)
            FileLogger.log(this, "MainActivity", "Queried camera state: disabled = $state")
            state
        } catch (e: Exception) {
            FileLogger.logError(this, "MainActivity", "DPM getCameraDisabled query failed (expected if not yet Device Owner)", e)
            false
        }

        statusText.text = "Registering device..."

        // isLockedCurrent is always sent as false here. The isLocked and cameraDisabled values
        // passed back to the callback are only logged and shown, not applied to the device.
        ApiClient.sendDeviceStatus(
            context = this,
            isLockedCurrent = false,
            cameraDisabledCurrent = currentCameraState,
            callback = object : ApiClient.ApiCallback {
                override fun onSuccess(isLocked: Boolean, cameraDisabled: Boolean) {
                    FileLogger.log(this@MainActivity, "MainActivity", "API registration onSuccess: isLocked=$isLocked, cameraDisabled=$cameraDisabled")
                    // Views are touched inside runOnUiThread whichever thread ApiClient uses for
                    // the callback.
                    runOnUiThread {
                        statusText.text = "Device Registered Successfully ✅"
                        Toast.makeText(this@MainActivity, "Device Registered", Toast.LENGTH_SHORT).show()
                        loadLogs() // Cargar logs para ver el success
                    }
                }

                override fun onFailure(errorMessage: String) {
                    FileLogger.log(this@MainActivity, "MainActivity", "API registration onFailure: $errorMessage")
                    runOnUiThread {
                        statusText.text = "Registration Failed ❌\n$errorMessage"
                        Toast.makeText(this@MainActivity, "Failed: $errorMessage", Toast.LENGTH_LONG).show()
                        loadLogs()
                    }
                }
            }
        )
    }
}
