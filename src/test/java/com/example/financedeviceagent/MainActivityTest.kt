/*
 * Checks MainActivity's screen. Before provisioning it shows the setup message and starts nothing.
 * The log buttons refresh and clear the view. Once provisioned, the registration outcome appears
 * in the status text. Any service start requested during setup is visible to the shadow at once,
 * while registration results arrive from another thread, hence the waitFor.
 */
package com.example.financedeviceagent

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the create, start and resume callbacks before returning.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun beforeProvisioningShowsSetupAndStartsNothing() {
        val activity = open()
        assertTrue(activity.text(R.id.statusText).startsWith("Setting up device..."))
        // Null means no service start was requested at all.
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun refreshShowsTheLogFileAndClearEmptiesIt() {
        val activity = open()
        // The entry is written after the screen opened, so only the refresh can bring it into
        // view.
        FileLogger.log(activity, "Test", "written after opening")
        activity.findViewById<Button>(R.id.btnRefreshLogs).performClick()
        assertTrue(activity.text(R.id.logTextView).contains("[Test] written after opening"))

        activity.findViewById<Button>(R.id.btnClearLogs).performClick()
        // An empty log shows this placeholder, not a blank view.
        assertEquals("No logs recorded yet.", activity.text(R.id.logTextView))
    }

    @Test
    fun provisionedStartRegistersWithTheBackendAndStartsTheService() {
        Phone.provision()
        Backend.use()
        val activity = open()
        // The service start is requested during setup, before registration has finished.
        assertEquals(DeviceControlService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
        Phone.waitFor { activity.text(R.id.statusText) == "Device Registered Successfully ✅" }
    }

    @Test
    fun unreachableBackendShowsTheFailureAndItsReason() {
        Phone.provision()
        // Port 1 refuses the connection, and the error message reaches the screen.
        Backend.use("http://127.0.0.1:1")
        val activity = open()
        // The failure text is a header line followed by the reason.
        Phone.waitFor { activity.text(R.id.statusText).startsWith("Registration Failed ❌\n") }
        assertTrue(activity.text(R.id.statusText).contains("Connection refused"))
    }
}
