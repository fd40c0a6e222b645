/*
 * Runs a foreground service that brings the lock screen and camera restriction in line with target
 * states. Those states arrive over a Socket.IO connection or from a status poll every 10 seconds,
 * but only once ProvisioningHelper reports setup complete. onCreate sets up the device policy
 * handles, reads the current camera state, shows the foreground notification and registers an
 * airplane mode receiver, then opens the socket and starts polling 15 seconds later. Socket events
 * and poll replies are both posted to the main looper and funnel into handleTargetStates, so the
 * cached lock and camera flags are only changed on that thread.
 */
package com.example.financedeviceagent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import io.socket.client.IO
import io.socket.client.Socket

import org.json.JSONObject

class DeviceControlService : Service() {

    /**
     * Read in onCreate, falling back to "unknown_id" when Settings returns null; it identifies the
     * device in the socket query and in the register and join events.
     */
    private lateinit var androidId: String
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    private var socket: Socket? = null
    /**
     * Null until onCreate queries the policy manager, and read as false wherever a concrete value
     * is needed. applyCameraRestriction compares targets against it, so it must reflect the last
     * state actually applied.
     */
    private var isCameraDisabled: Boolean? = null

    /**
     * Main-looper handler that drives the poll loop and also applies socket and poll results,
     * which keeps every state change on one thread.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment this service launches LockActivity until it sends UNLOCK_DEVICE; it
     * starts false on each service creation and is never read back from the activity.
     */
    private var isLockScreenOpen = false
    private var airplaneModeReceiver: AirplaneModeReceiver? = null

    /**
     * Each run sends one poll and then reschedules itself 10 seconds later, so the loop continues
     * until stopPolling removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollDeviceStatus()
            pollHandler.postDelayed(this, 10000) // poll every 10 seconds
        }
    }

    override fun onCreate() {
        super.onCreate()

        // 🚨 HARD GUARD: never run service before provisioning completes
        if (!ProvisioningHelper.isSetupComplete(this)) {
            FileLogger.log(
                this,
                "DeviceControlService",
                "onCreate: Service started during provisioning setup. Stopping self immediately."
            )
            // If the service was started with startForegroundService, it must call startForeground
            // even when it stops at once, so the placeholder notification is posted before
            // stopSelf.
            startForegroundPlaceholder()
            stopSelf()
            return
        }

        androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_id"

        devicePolicyManager =
            getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        adminComponent = ComponentName(this, MyDeviceAdminReceiver::class.java)

        FileLogger.log(
            this,
            "DeviceControlService",
            "onCreate: Setup complete. DeviceOwner=${devicePolicyManager.isDeviceOwnerApp(packageName)}, AdminActive=${devicePolicyManager.isAdminActive(adminComponent)}, AndroidId=$androidId"
        )

        // If the query throws, the camera is assumed enabled. A later target of true then calls
        // setCameraDisabled, while a target of false counts as no change.
        try {
            isCameraDisabled = devicePolicyManager.getCameraDisabled(adminComponent)
            FileLogger.log(this, "DeviceControlService", "Initial camera disabled state = $isCameraDisabled")
        } catch (e: Exception) {
            isCameraDisabled = false
            FileLogger.logError(this, "DeviceControlService", "DPM getCameraDisabled query failed on onCreate", e)
        }

        try {
            // This calls the private no-argument method below, not
            // Context.startForegroundService(Intent), which onTaskRemoved uses.
            startForegroundService()
            FileLogger.log(this, "DeviceControlService", "Foreground service started successfully.")
        } catch (e: Exception) {
            FileLogger.logError(this, "DeviceControlService", "Failed to start foreground service", e)
        }

        // Register Airplane mode receiver dynamically
        try {
            val filter = IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            airplaneModeReceiver = AirplaneModeReceiver()
            // From Android 13 the export flag can be passed. RECEIVER_NOT_EXPORTED still lets
            // system broadcasts such as airplane mode changes through, and onDestroy unregisters
            // the receiver.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(airplaneModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(airplaneModeReceiver, filter)
            }
            FileLogger.log(this, "DeviceControlService", "AirplaneModeReceiver registered dynamically.")
        } catch (e: Exception) {
            FileLogger.logError(this, "DeviceControlService", "Failed to register AirplaneModeReceiver dynamically", e)
        }


        // Posted on its own Handler rather than pollHandler, so stopPolling's
        // removeCallbacks(pollRunnable) has no effect on this delayed start.
        Handler(Looper.getMainLooper()).postDelayed({
            FileLogger.log(this, "DeviceControlService", "Starting delayed socket + polling init...")
            initializeSocket()
            startPolling()
        }, 15000)
    }

    /**
     * On a first start onCreate runs before this method, so with setup incomplete stopSelf has
     * already been called there. Returning START_NOT_STICKY keeps the system from recreating the
     * service, while START_STICKY is returned once setup is done.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // 🚨 HARD GUARD AGAIN
        if (!ProvisioningHelper.isSetupComplete(this)) {
            FileLogger.log(
                this,
                "DeviceControlService",
                "onStartCommand: setup not complete. Stopping immediately."
            )
            stopSelf()
            return START_NOT_STICKY
        }

        FileLogger.log(
            this,
            "DeviceControlService",
            "onStartCommand called. flags=$flags, startId=$startId"
        )

        // ✅ Return START_STICKY so the system restarts the service if killed
        return START_STICKY
    }

    // Temporary placeholder foreground notification shown while provisioning is incomplete
    private fun startForegroundPlaceholder() {

        // Creating a channel with an ID that already exists does not duplicate it, so both
        // notification methods can register device_control_channel.
        val channel = NotificationChannel(
            "device_control_channel",
            "Device Control Service",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, "device_control_channel")
            .setContentTitle("Setting up device...")
            .setContentText("Initializing management configuration")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        // From Q the service type is passed explicitly. Notification ID 1 is shared with the
        // active notification, so posting either one replaces the other.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }

    }

    // ---------------- FOREGROUND SERVICE ----------------

    private fun startForegroundService() {

        val channel = NotificationChannel(
            "device_control_channel",
            "Device Control Service",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, "device_control_channel")
            .setContentTitle("Device Control Active")
            .setContentText("Remote protection enabled")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Same ID and channel as the placeholder; only the title and text differ.
            startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }

    }

    // ---------------- POLLING FALLBACK ----------------

    private fun startPolling() {
        // Removing first means repeated calls never leave two self-rescheduling loops, which would
        // double the poll rate.
        pollHandler.removeCallbacks(pollRunnable)
        pollHandler.post(pollRunnable)
    }

    private fun stopPolling() {
        // Only pending runs are removed; a poll request already sent can still deliver onSuccess,
        // which posts to pollHandler afterwards.
        pollHandler.removeCallbacks(pollRunnable)
    }

    // ---------------- SOCKET ----------------

    private fun initializeSocket() {
        FileLogger.log(this, "DeviceControlService", "initializeSocket: starting socket setup...")
        try {
            val options = IO.Options().apply {
                // The server sees androidId in the connection query. Reconnection waits between 1
                // and 5 seconds per attempt, for up to 9999 attempts.
                query = "androidId=$androidId"
                reconnection = true
                reconnectionDelay = 1000L
                reconnectionDelayMax = 5000L
                reconnectionAttempts = 9999
            }


            // The endpoint comes from a JVM system property, with the literal as the default.
            socket = IO.socket(System.getProperty("financedeviceagent.socketUrl", "https://agent-backend.example"), options)

            // Socket.IO listeners run on the library's event thread. This one fires on every
            // connect, including reconnects, so register and join are re-sent each time.
            socket?.on(Socket.EVENT_CONNECT) {
                FileLogger.log(this, "DeviceControlService", "Socket connected! Registering room and joining room.")
                socket?.emit("register", androidId)
                socket?.emit("join", androidId)
            }

            socket?.on(Socket.EVENT_DISCONNECT) {
                FileLogger.log(this, "DeviceControlService", "Socket disconnected.")
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                FileLogger.log(this, "DeviceControlService", "Socket connection error: ${args.getOrNull(0)}")
            }

            // The first argument's toString is parsed. With no argument the "No data" text is not
            // valid JSON, so JSONObject throws and the catch only logs it.
            socket?.on("deviceUpdated") { args ->
                val payload = args.getOrNull(0)?.toString() ?: "No data"
                FileLogger.log(this, "DeviceControlService", "Socket event 'deviceUpdated' received with payload: $payload")
                try {
                    val json = JSONObject(payload)

                    // Posting to the main looper keeps socket and poll results from changing state
                    // concurrently. Missing keys are read there too, so they take the state current
                    // when the update is applied.
                    pollHandler.post {
                        // A missing key keeps the current state. For example, {"isLocked":true}
                        // leaves the camera target equal to the cached value, so
                        // applyCameraRestriction returns without change.
                        val targetLocked = json.optBoolean("isLocked", isLockScreenOpen)
                        val targetCameraDisabled = json.optBoolean("cameraDisabled", isCameraDisabled ?: false)
                        handleTargetStates(targetLocked, targetCameraDisabled)
                    }
                } catch (e: Exception) {
                    FileLogger.logError(this, "DeviceControlService", "Error parsing socket event payload", e)
                }
            }

            socket?.connect()
            FileLogger.log(this, "DeviceControlService", "Socket connection initiated.")
        } catch (e: Exception) {
            FileLogger.logError(this, "DeviceControlService", "Failed to initialize socket", e)
        }
    }



    // ---------------- POLLING LOGIC ----------------

    private fun pollDeviceStatus() {
        // The poll reports this service's cached states, not states read back from the system; a
        // null camera state is sent as false.
        val cameraState = isCameraDisabled ?: false
        FileLogger.log(this, "DeviceControlService", "pollDeviceStatus: starting status poll (isLockedCurrent=$isLockScreenOpen, cameraDisabledCurrent=$cameraState)")

        // The server replies with target states. Success is applied on the main looper, while
        // failure is only logged and the next run retries 10 seconds later.
        ApiClient.sendDeviceStatus(
            this,
            isLockScreenOpen,
            cameraState,
            object : ApiClient.ApiCallback {
                override fun onSuccess(isLocked: Boolean, cameraDisabled: Boolean) {
                    FileLogger.log(this@DeviceControlService, "DeviceControlService", "pollDeviceStatus onSuccess: isLocked=$isLocked, cameraDisabled=$cameraDisabled")
                    pollHandler.post {
                        handleTargetStates(isLocked, cameraDisabled)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    FileLogger.log(this@DeviceControlService, "DeviceControlService", "pollDeviceStatus onFailure: $errorMessage")
                }
            }
        )
    }

    /**
     * Provisioning is checked again because socket events and poll replies can be applied long
     * after onCreate passed its guard.
     */
    private fun handleTargetStates(targetLocked: Boolean, targetCameraDisabled: Boolean) {
        // 🚨 SAFETY GUARD: DO NOT apply any restrictions before initial provisioning is complete!
        if (!ProvisioningHelper.isSetupComplete(this)) {
            FileLogger.log(this, "DeviceControlService", "Provisioning not complete. Ignoring restriction actions.")
            return
        }

        FileLogger.log(this, "DeviceControlService", "handleTargetStates: targetLocked=$targetLocked, targetCameraDisabled=$targetCameraDisabled")

        // 🔒 1. Apply Lock Sync
        if (targetLocked && !isLockScreenOpen) {
            FileLogger.log(this, "DeviceControlService", "Target locked is TRUE, current is FALSE. Starting LockActivity.")
            // The flag is set before startActivity and is not reset if the launch fails.
            isLockScreenOpen = true
            val lockIntent = Intent(this, LockActivity::class.java)
            // NEW_TASK is needed because the activity starts from a Service context, and CLEAR_TOP
            // with SINGLE_TOP reuse an existing instance.
            lockIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(lockIntent)
        } else if (!targetLocked && isLockScreenOpen) {
            FileLogger.log(this, "DeviceControlService", "Target locked is FALSE, current is TRUE. Unlocking device.")
            // The flag clears whether or not anything receives the broadcast.
            isLockScreenOpen = false
            sendBroadcast(Intent("UNLOCK_DEVICE"))
        }

        // 📷 2. Apply Camera Sync
        applyCameraRestriction(targetCameraDisabled)
    }

    private fun applyCameraRestriction(disable: Boolean) {
        // Equal states return early. The cache is updated only after setCameraDisabled succeeds,
        // so a non-admin or failed attempt is retried on the next poll or socket event.
        if (isCameraDisabled == disable) {
            return // No change required
        }

        FileLogger.log(this, "DeviceControlService", "applyCameraRestriction: changing state from $isCameraDisabled to $disable")

        try {
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.setCameraDisabled(adminComponent, disable)
                isCameraDisabled = disable
                FileLogger.log(this, "DeviceControlService", "Camera disabled state successfully set to: $disable")

                // If we disabled it, let's notify the user with a warning screen
                if (disable) {
                    // The warning screen opens only on the transition to disabled, not on every
                    // poll that repeats true.
                    val warningIntent = Intent(this, WarningActivity::class.java).apply {
                        putExtra("extra_restriction_type", "CAMERA_DISABLED")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    startActivity(warningIntent)
                } else {
                    // Close any active warning screen if camera is restored
                    val closeIntent = Intent("CLOSE_WARNING_ACTIVITY").apply {
                        // Setting the package limits delivery to this app's receivers.
                        `package` = packageName
                    }
                    sendBroadcast(closeIntent)
                }
            } else {
                FileLogger.log(this, "DeviceControlService", "App is not an active Device Admin, cannot control camera!")
            }
        } catch (e: SecurityException) {
            FileLogger.logError(this, "DeviceControlService", "SecurityException: App must be a device owner/admin to disable camera", e)
        } catch (e: Exception) {
            FileLogger.logError(this, "DeviceControlService", "Error setting camera status", e)
        }
    }

    // ---------------- CLEANUP ----------------

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Context.startForegroundService restarts this service with an explicit intent. It runs
     * onCreate's provisioning guard again only if the service had been destroyed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Restart the service when the app's task is swiped away
        val restartIntent = Intent(applicationContext, DeviceControlService::class.java).also {
            it.`package` = packageName
        }
        startForegroundService(restartIntent)

    }

    override fun onDestroy() {
        // Polling is stopped before the socket disconnects. off() drops every listener, so no late
        // deviceUpdated event posts work after destruction.
        stopPolling()
        try {
            // The socket is still null if the service is destroyed within the 15-second delay, so
            // the safe calls skip it.
            socket?.disconnect()
            socket?.off()
        } catch (e: Exception) {
            Log.e("SOCKET_STATUS", "Error disconnecting socket", e)
        }
        // The receiver is null when onCreate stopped early or registration failed, so
        // unregistering is skipped in those cases.
        airplaneModeReceiver?.let {
            try { unregisterReceiver(it) } catch (e: Exception) {}
        }
        super.onDestroy()
    }

}
