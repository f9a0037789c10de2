/*
 * The test starts the app's launcher activity, found from the manifest's launch intent, and prints
 * its title. It then walks the content view tree, printing each text view, compound button and
 * seek bar with its resource name.
 */
package com.syrafen.bleservice

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric starts the app from its manifest (MApp, then the launcher activity) and
 * this prints what the main screen shows. README: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launcher.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(activity, launcher).setup().get()
        println("${screen.title}")
        show(screen.findViewById(android.R.id.content))
    }

    private fun show(view: View) {
        // Views without a positive id print with an empty name.
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        // CompoundButton must come before TextView, because every CompoundButton is also a
        // TextView.
        when (view) {
            is CompoundButton -> println("$name: ${view.text}" + if (view.isChecked) " (checked)" else "")
            is TextView -> println("$name: ${view.text}")
            is SeekBar -> println("$name: ${view.progress} of ${view.max}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
