/*
 * Decides whether device setup has finished and caches a positive answer in private
 * SharedPreferences. Once cached, later checks return true without reading system settings. If no
 * flag is cached, either system setting equal to 1 counts as complete. Only a true result is
 * written back.
 */
package com.example.financedeviceagent

import android.content.Context
import android.provider.Settings
import android.util.Log

object ProvisioningHelper {

    private const val PREFS_NAME = "provisioning_prefs"
    private const val KEY_COMPLETE = "provisioning_complete"

    fun isSetupComplete(context: Context): Boolean {
        // First check the locally stored flag
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Once stored, the flag stays true until setSetupComplete(context, false) is called.
        if (prefs.getBoolean(KEY_COMPLETE, false)) return true

        // A missing setting reads as the default 0, which counts as not set.
        val provisioned = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.DEVICE_PROVISIONED,
            0
        ) == 1

        val userSetup = Settings.Secure.getInt(
            context.contentResolver,
            "user_setup_complete",
            0
        ) == 1

        Log.d("ProvisioningHelper", "DEVICE_PROVISIONED=$provisioned, USER_SETUP_COMPLETE=$userSetup")

        // If either is true, we consider the high-level provisioning steps done
        val complete = provisioned || userSetup
        // A false result is not cached, so every call re-reads the settings until one of them
        // becomes 1.
        if (complete) {
            setSetupComplete(context, true)
        }
        return complete
    }

    fun setSetupComplete(context: Context, complete: Boolean) {
        Log.d("ProvisioningHelper", "Marking provisioning complete: $complete")
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putBoolean(KEY_COMPLETE, complete).apply()
    }
}
