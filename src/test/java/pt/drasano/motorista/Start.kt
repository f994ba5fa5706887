package pt.drasano.motorista

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): Robolectric does the host's part, as Android would, starting App
 * from the manifest, then the launcher activity, against the fleet's stand-in of stubs/; it
 * prints what the main screen shows. Run by `mvn -q test -Dtest=Start`, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() = FleetStub().use {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(launcher, launch).setup().get()
        println("== ${launcher.simpleName}, server ${it.url}\n" + shown(screen.window.decorView).joinToString("\n"))
    }

    private fun shown(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is Button -> listOf("[${v.text}]")
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }
}
