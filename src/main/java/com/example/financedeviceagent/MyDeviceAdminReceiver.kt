package com.example.financedeviceagent

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/**
 * The device-admin component that makes this app device owner; its ComponentName is the admin
 * that every DevicePolicyManager call names.
 */
class MyDeviceAdminReceiver : DeviceAdminReceiver() {

    // The system reports here that provisioning finished, so the flows waiting on it may start.
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        FileLogger.log(context, "MyDeviceAdminReceiver", "onProfileProvisioningComplete: marking setup complete.")
        ProvisioningHelper.setSetupComplete(context, true)
    }
}
