package pt.drasano.motorista

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import pt.drasano.motorista.core.CostConfig
import pt.drasano.motorista.core.Vehicle
import pt.drasano.motorista.data.Settings

/** The fleet's stand-in of stubs/, started on a free port, with the app pointed at it. */
class FleetStub(vararg args: String) : AutoCloseable {
    val url: String
    private val process: Process
    private val before = System.getProperty(Settings.SERVER_PROPERTY)

    init {
        val port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder("python3", "stubs/fleet_server.py", "$port", *args)
            .redirectErrorStream(true).start()
        process.inputStream.bufferedReader().readLine() // it says so once it listens
        url = "http://127.0.0.1:$port"
        System.setProperty(Settings.SERVER_PROPERTY, url)
    }

    override fun close() {
        process.destroy()
        System.setProperty(Settings.SERVER_PROPERTY, before)
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds: AccountSync works on its own thread and answers on
 *  the main one. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A session as a login on [server] leaves it, with the server's default costs. */
fun loggedIn(server: String = Settings(context).serverUrl): Settings = Settings(context).apply {
    saveLogin(server, "token", JSONObject()
        .put("account", JSONObject().put("name", "Ana").put("email", "ana@exemplo.pt"))
        .put("config", Settings.configToJson(CostConfig()))
        .put("vehicle", Settings.vehicleToJson(Vehicle())))
    markServerOk()
}
