package hu.dalvivan.vevoi_pda

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

// Test set-up: the stand-in order server (stubs/) as the JVM's HTTP proxy, the device path of the
// app's data directory, master data from the stand-in's SQL, and waiting for NET's background tasks.
object TestSupport {
    val today: String get() = SimpleDateFormat("yyyy-MM-dd").format(Date())
    val orders = File("target/orders")

    fun setUp(): Application {
        // The order server starts once per JVM; a set http.proxyPort marks it as running.
        if (System.getProperty("http.proxyPort") == null) {
            // Binding port 0 and closing the socket yields a free port for the server.
            val port = ServerSocket(0).use { it.localPort }
            val server = ProcessBuilder("python3", "stubs/rendeles_server.py", "$port", orders.path).inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            // Wait until the server accepts connections before any test sends to it.
            waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            // Plain-HTTP requests from the app go through this proxy, so any host name reaches the
            // local server.
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", "$port")
        }
        // Common holds static state; reset it so one test's values don't reach the next.
        Common.APP3_mode = false
        Common.cegID = ""
        Common.macAddress = ""
        Common.onScanCallback = {}
        val app = RuntimeEnvironment.getApplication()
        val link = Paths.get("/data/data/hu.dalvivan.vevoi_pda")
        Files.createDirectories(link.parent)
        // Each test gets a new data directory, so the link is remade to point at the current one.
        Files.deleteIfExists(link)
        // Files the app reaches through the device path land in this test's data directory.
        Files.createSymbolicLink(link, app.dataDir.toPath())
        return app
    }

    fun waitUntil(condition: () -> Boolean) {
        // Give up after 10 s. The looper is idled before each check so callbacks posted from
        // background work run.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    // A network failure: the proxy setting points at a port where nothing listens
    fun offline(block: () -> Unit) {
        val port = System.getProperty("http.proxyPort")
        // A just-freed port has no listener, so every request is refused. finally restores the
        // port even if block throws.
        System.setProperty("http.proxyPort", "${ServerSocket(0).use { it.localPort }}")
        try { block() } finally { System.setProperty("http.proxyPort", port) }
    }

    // MainActivity 2 s after its start, with the company code and the last refresh date given
    fun startMain(app: Application, cegkod: String? = null, refreshDate: String? = null): MainActivity {
        if (cegkod != null) File(app.filesDir, "ceg").apply { mkdirs() }.resolve("ceg_id.txt").writeText(cegkod)
        if (refreshDate != null) Database(app).writableDatabase.use {
            it.update("system_variables", ContentValues().apply { put("value", refreshDate) }, "name = 'torzs_last_refresh_date'", null)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs whatever MainActivity schedules within its first 2 s on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return main
    }

    // Offline2 built from the stand-in's master data, as the download brings it
    fun loadTorzs(app: Application) {
        // The databases directory may not exist yet in a fresh data directory.
        val file = app.getDatabasePath("Offline2").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            File("stubs/torzs.sql").readText().split(";\n").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
        }
    }
}
