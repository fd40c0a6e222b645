/*
 * Checks when ProvisioningHelper.isSetupComplete reports setup as done. Either the global
 * provisioned flag or the secure user-setup flag is enough. Once it has reported true, it stays
 * true after the setting drops back, and the admin receiver's provisioning callback sets it too.
 */
package com.example.financedeviceagent

import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {

    private val context = Phone.context
    private val resolver = context.contentResolver

    @Test
    fun deviceProvisionedCompletesSetupAndTheFlagStays() {
        // A fresh Robolectric environment has neither setting, so the answer starts false.
        assertFalse(ProvisioningHelper.isSetupComplete(context))
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1)
        assertTrue(ProvisioningHelper.isSetupComplete(context))
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0)
        // The setting returns to 0, yet the earlier true is remembered.
        assertTrue(ProvisioningHelper.isSetupComplete(context))
    }

    @Test
    fun userSetupCompleteAloneCompletesSetup() {
        Settings.Secure.putInt(resolver, "user_setup_complete", 1)
        assertTrue(ProvisioningHelper.isSetupComplete(context))
    }

    @Test
    fun adminReceiverMarksSetupCompleteWhenProvisioningFinishes() {
        // Calling onReceive with this action lets DeviceAdminReceiver dispatch to
        // onProfileProvisioningComplete.
        MyDeviceAdminReceiver().onReceive(context, Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE))
        assertTrue(ProvisioningHelper.isSetupComplete(context))
    }
}
