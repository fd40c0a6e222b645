package com.example.financedeviceagent

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The host's part, not a test (the plain test run leaves it out): Robolectric plays the phone. It is
 * provisioned with this app as device owner and active admin, the manifest's launcher activity
 * starts, whatever the app asks the system to start is created, the main looper runs as time
 * passes, and what the screen shows is printed as it changes, for -Dseconds (default 120).
 * -Dbackend gives the backend's address (the stand-in's, for instance).
 */
@RunWith(RobolectricTestRunner::class)
class PhoneLauncher {
    private val system = shadowOf(Phone.context)
    private val activities = mutableListOf<ActivityController<Activity>>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var screen = ""

    @Test
    fun run() {
        System.getProperty("backend")?.let { Backend.use(it) }
        Phone.provision(System.getProperty("androidId", "phone-1"))
        start(Phone.context.packageManager.getLaunchIntentForPackage(Phone.context.packageName)!!)
        val end = System.currentTimeMillis() + System.getProperty("seconds", "120").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            generateSequence { system.nextStartedService }.forEach { intent ->
                val type = componentClass<Service>(intent)
                services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.startCommand(0, 1)
            }
            generateSequence { system.nextStartedActivity }.forEach(::start)
            activities.filter { it.get().isFinishing }.forEach { activities.remove(it.pause().stop().destroy()) }
            activities.lastOrNull()?.takeUnless { (it.get() as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                ?.restart()?.resume()
            show()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> componentClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<T>

    /** A SINGLE_TOP start reaches the open instance; any other start covers the screen. */
    private fun start(intent: Intent) {
        val type = componentClass<Activity>(intent)
        val open = activities.lastOrNull { it.get().javaClass == type }
        if (open != null && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
            open.newIntent(intent)
            return
        }
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(type, intent).setup()
    }

    /** Prints the shown texts of the top screen; text added at its end is printed alone. */
    private fun show() {
        val top = activities.lastOrNull()?.get() ?: return
        val texts = mutableListOf("---- ${top.javaClass.simpleName} ----")
        fun collect(view: View) {
            if (view is TextView && view.isShown) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(top.findViewById(android.R.id.content))
        val now = texts.joinToString("\n")
        if (now == screen) return
        println(if (screen.isNotEmpty() && now.startsWith(screen)) now.substring(screen.length).trimStart('\n') else now)
        screen = now
    }
}
