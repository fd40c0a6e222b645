package com.example.financedeviceagent

import android.app.Service
import android.content.Intent
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceControlServiceTest {

    private val context = Phone.context
    private val system = shadowOf(context)

    /**
     * Counts occurrences: "a x b x" split on "x" gives 3 parts, so 2 matches, and text that is
     * absent gives 1 part, so 0.
     */
    private fun logCount(text: String) = FileLogger.readLogs(context).split(text).size - 1

    /**
     * The shadow keeps every broadcast sent during the test, so later checks see earlier ones too.
     */
    private fun broadcasts() = system.broadcastIntents.map { it.action }

    /** Lets the next poll run and waits until the service has applied its answer. */
    private fun poll() {
        val handled = logCount("handleTargetStates:")
        Phone.idle(10)
        Phone.waitFor { logCount("handleTargetStates:") > handled }
    }

    /** Creates the service and lets its delayed start and first poll, which registers the phone, run. */
    private fun startService() = Robolectric.buildService(DeviceControlService::class.java).create().also {
        Phone.idle(15)
        Phone.waitFor { logCount("handleTargetStates:") == 1 }
    }

    /**
     * Popping consumes the queue, and it is null when nothing was started. The trim drops the
     * trailing space when there is no extra, giving "LockActivity".
     */
    private fun started() = system.nextStartedActivity?.let {
        "${it.component?.className?.substringAfterLast('.')} ${it.getStringExtra("extra_restriction_type") ?: ""}".trim()
    }

    @Test
    fun beforeProvisioningTheServiceStopsItself() {
        val controller = Robolectric.buildService(DeviceControlService::class.java).create()
        // Without provisioning, create stops the service, and onStartCommand then asks not to be
        // restarted.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1))
    }

    @Test
    fun provisionedServiceRunsInTheForegroundAndAsksToBeRestarted() {
        Phone.provision()
        // Port 1 makes every network call fail fast. This test checks only the foreground,
        // receiver and restart behaviour.
        Backend.use("http://127.0.0.1:1")
        val controller = Robolectric.buildService(DeviceControlService::class.java).create()
        val service = controller.get()
        // "android.title" is the notification's title extra.
        assertEquals("Device Control Active", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(system.registeredReceivers.any { it.broadcastReceiver is AirplaneModeReceiver })
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))

        // Removing the task must queue a fresh start of the same service.
        service.onTaskRemoved(Intent())
        assertEquals(DeviceControlService::class.java.name, system.nextStartedService.component?.className)
        // Destroying stops its timers and connections so they cannot act during a later test.
        controller.destroy()
    }

    @Test
    fun pollingAppliesTheBackendTargets() {
        val androidId = Phone.provision()
        Backend.use()
        // Only the socket is pointed at a dead port, so targets can arrive here only through
        // polling.
        System.setProperty("financedeviceagent.socketUrl", "http://127.0.0.1:1")
        val controller = startService()
        Backend.put(androidId, """{"isLocked":true,"cameraDisabled":true}""")

        poll()
        // The camera warning is started before the lock screen, and the queue keeps that order.
        assertEquals("WarningActivity CAMERA_DISABLED", started())
        assertEquals("LockActivity", started())
        assertTrue(Phone.dpm.getCameraDisabled(Phone.admin))
        // A second poll with unchanged targets starts nothing, because only changes are acted on.
        poll()
        assertNull(started())

        Backend.put(androidId, """{"isLocked":false,"cameraDisabled":false}""")
        poll()
        // Unlocking sends both broadcasts. containsAll is used because the list also holds earlier
        // ones.
        assertTrue(broadcasts().containsAll(listOf("UNLOCK_DEVICE", "CLOSE_WARNING_ACTIVITY")))
        assertFalse(Phone.dpm.getCameraDisabled(Phone.admin))
        controller.destroy()
    }

    @Test
    fun socketPushAppliesTargetsAtOnceAndDestroyStopsEverything() {
        val androidId = Phone.provision()
        Backend.use()
        val controller = startService()
        Phone.waitFor { logCount("Socket connected!") == 1 }
        Thread.sleep(500) // the room join that follows the connect reaches the stand-in

        // No time passes, so no poll runs: only the pushed event can open the lock screen.
        Backend.put(androidId, """{"isLocked":true}""")
        Phone.waitFor { system.peekNextStartedActivity() != null }
        assertEquals("LockActivity", started())

        // A pushed payload that lacks a flag keeps that flag's current state: the phone stays locked.
        val field = DeviceControlService::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val socket = field.get(controller.get()) as Socket
        // single() also asserts that exactly one "deviceUpdated" listener is registered.
        socket.listeners("deviceUpdated").single().call(JSONObject("""{"cameraDisabled":true}"""))
        Phone.waitFor { Phone.dpm.getCameraDisabled(Phone.admin) }
        assertFalse(broadcasts().contains("UNLOCK_DEVICE"))

        // The poll count before destroy must stay the same through 30 s of looper time, which
        // proves the poll timer was cancelled.
        val polls = logCount("starting status poll")
        controller.destroy()
        Phone.idle(30)
        assertEquals(polls, logCount("starting status poll"))
        // Disconnecting completes on another thread, so the test waits for it.
        Phone.waitFor { !socket.connected() }
    }
}
