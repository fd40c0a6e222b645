package com.example.financedeviceagent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun beforeProvisioningShowsSetupAndStartsNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.statusText).text.toString()
        assertTrue(status, status.startsWith("Setting up device..."))
        assertNull(shadowOf(activity.application).nextStartedService)
    }
}
