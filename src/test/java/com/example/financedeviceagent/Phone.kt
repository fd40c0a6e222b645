package com.example.financedeviceagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.app.Application
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Plays the phone's part under Robolectric: shared by the tests and PhoneLauncher. */
object Phone {
    val context: Application get() = RuntimeEnvironment.getApplication()
    val admin: ComponentName get() = ComponentName(context, MyDeviceAdminReceiver::class.java)
    val dpm: DevicePolicyManager get() = context.getSystemService(DevicePolicyManager::class.java)

    /** This app as device owner and active admin, the phone set up, and an ANDROID_ID of its own. */
    fun provision(androidId: String = "phone-${System.nanoTime()}"): String {
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(dpm).setActiveAdmin(admin)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        return androidId
    }

    /** Runs the main looper's work that is due within the given seconds of its clock. */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** The backend stand-in (stubs/backend), started once on a free port of this machine. */
object Backend {
    val url: String by lazy {
        val process = ProcessBuilder("node", "stubs/backend/server.js").redirectErrorStream(true)
            .apply { environment()["PORT"] = "0" }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
        line.substring(line.indexOf("http://"))
    }

    /** Points the app's two settings at the given address, the stand-in's by default. */
    fun use(address: String = url) {
        System.setProperty("financedeviceagent.apiUrl", "$address/api/devices/register")
        System.setProperty("financedeviceagent.socketUrl", address)
    }

    /** What whoever manages the phones sends: new targets for one phone. */
    fun put(androidId: String, body: String) {
        val connection = URL("$url/api/devices/$androidId").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "PUT answered ${connection.responseCode}" }
        connection.disconnect()
    }
}
