/*
 * Exercises the finalize screen that sends REND to the order server. It covers the totals, the
 * optional user choice through SpinnerActivity, and what the server stores under target/orders. It
 * also covers the refusals for an empty order, an unknown company, no network and a failing
 * connection. The last test calls NET's helpers and SendHttpRequestTask directly. Sending runs in
 * the background, so checks poll with TestSupport.waitUntil, and setUp empties target/orders so
 * that storedOrder sees only the current test's order.
 */
package hu.dalvivan.vevoi_pda

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import hu.dalvivan.logbordtabletuk.NET
import hu.dalvivan.logbordtabletuk.SendHttpRequestTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// Finalize and send the order; the HTTP helpers no screen calls
@RunWith(RobolectricTestRunner::class)
class VeglegesitesTest {
    lateinit var app: Application
    lateinit var main: MainActivity

    @Before
    fun setUp() {
        app = TestSupport.setUp()
        TestSupport.loadTorzs(app)
        TestSupport.orders.deleteRecursively()
    }

    /**
     * Starts MainActivity with the given code and today's date, then puts each barcode into REND
     * with quantity 2, net 198 and gross 251.46 before opening the screen from the menu. Clearing
     * the application's started activities means later peeks see only what the finalize screen
     * starts.
     */
    private fun open(cegkod: String, vararg vkods: String): RendelesVeglegesitesActivity {
        main = TestSupport.startMain(app, cegkod, TestSupport.today)
        DBHelper(app, "Offline2").writableDatabase.use { db ->
            vkods.forEach { db.execSQL("INSERT INTO REND VALUES ('$it', '2.0000', '198.0000', '251.4600')") }
        }
        main.findViewById<Button>(R.id.vegleg_button).performClick()
        val intent = shadowOf(main).nextStartedActivity
        shadowOf(app).clearNextStartedActivities()
        return Robolectric.buildActivity(RendelesVeglegesitesActivity::class.java, intent).setup().get()
    }

    private fun rendCount() = DBHelper(app, "Offline2").readableDatabase.use { DatabaseUtils.longForQuery(it, "SELECT count(*) FROM REND", null) }

    /**
     * single() fails unless exactly one order file was written.
     */
    private fun storedOrder() = JSONObject(TestSupport.orders.listFiles()!!.single().readText())

    private fun waitForToast(text: String) = TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun orderIsSentForChosenUser() {
        val veg = open("123", "5998200500035", "5998200500059")
        // Totals over two equal rows: 198 + 198 = 396 net, 251.46 + 251.46 = 502.92 gross, and 2
        // items.
        assertEquals(listOf("396.0000", "502.9200", "2"),
            listOf(R.id.veg_netto_edit, R.id.veg_brutto_edit, R.id.veg_tetel_edit).map { veg.findViewById<TextView>(it).text.toString() })
        veg.findViewById<Button>(R.id.veg_btn).performClick()
        // For company 123 the server returns users, so sending opens SpinnerActivity for a result;
        // the wait covers the background request that comes first.
        TestSupport.waitUntil { shadowOf(veg).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(veg).nextStartedActivityForResult.intent
        val spinner = Robolectric.buildActivity(SpinnerActivity::class.java, asked).setup().get()
        val users = spinner.findViewById<Spinner>(R.id.spinner_pop_spinner)
        assertEquals(listOf("Kovács Anna", "Nagy Péter"), (0 until users.count).map { users.getItemAtPosition(it) })
        // Choosing the second entry sends the ID that belongs to it, 9, not its position. After
        // the server accepts, REND is emptied, and each item is sent as barcode and quantity only.
        users.setSelection(1)
        spinner.findViewById<Button>(R.id.spinner_pop_button).performClick()
        shadowOf(veg).receiveResult(asked, Activity.RESULT_OK, shadowOf(spinner).resultIntent)
        waitForToast("Rendelést a server fogadta.")
        assertEquals(0, rendCount())
        val order = storedOrder()
        assertEquals("9", order.getString("selectedUserId"))
        assertEquals("[{\"VKOD\":\"5998200500035\",\"MENY\":\"2.0000\"},{\"VKOD\":\"5998200500059\",\"MENY\":\"2.0000\"}]",
            order.getJSONArray("tetelek").toString())
    }

    @Test
    fun companyWithoutUsersSendsAndUnknownBarcodeIsReported() {
        // For company 456 no user is asked for, and the order goes out with -1. The unknown
        // barcode comes back in a dialog, yet REND is emptied of both rows, and the stored order
        // starts with the known barcode.
        val veg = open("456", "5998200500011", "1111111111111")
        veg.findViewById<Button>(R.id.veg_btn).performClick()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "1111111111111" }
        assertEquals("Nem rögzíthető cikkek",
            ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals(0, rendCount())
        val order = storedOrder()
        assertEquals("-1", order.getString("selectedUserId"))
        assertEquals("5998200500011", order.getJSONArray("tetelek").getJSONObject(0).getString("VKOD"))

        // With an empty user list and no intent, SpinnerActivity still answers -1.
        Common.spinner_pars = JSONArray()
        val spinner = Robolectric.buildActivity(SpinnerActivity::class.java).setup().get()
        spinner.findViewById<Button>(R.id.spinner_pop_button).performClick()
        assertEquals("-1", shadowOf(spinner).resultIntent.getStringExtra("ID"))
    }

    @Test
    fun nothingIsSentWithoutItemsNetworkOrServer() {
        // An empty REND is refused at once. For an unknown company, the server's error text is
        // appended to the toast. With every network disconnected, the toast comes without any
        // request. The one REND row stays, and target/orders is never created, so listFiles
        // returns null.
        val veg = open("123")
        val send = veg.findViewById<Button>(R.id.veg_btn)
        send.performClick()
        assertEquals("Még nincs semmi rögzítve!", ShadowToast.getTextOfLatestToast())

        DBHelper(app, "Offline2").writableDatabase.use { it.execSQL("INSERT INTO REND VALUES ('5998200500011', '1.0000', '189.0000', '240.0300')") }
        Common.cegID = "999"
        send.performClick()
        waitForToast("A server nem elérhető, kérjük ellnőrizze a WIFI kapcsolatot. Server uzenet: Ismeretlen cégkód: 999")

        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).allNetworkInfo
            .forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }
        send.performClick()
        assertEquals("Nincs internet elérés!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, rendCount())
        assertEquals(null, TestSupport.orders.listFiles())
    }

    @Test
    fun networkFailureIsShownAndKeepsTheOrder() {
        // The proxy points at a dead port twice: first while sending, then while the chosen user's
        // result is delivered. The first failure gives a toast and the second a Hálózati hiba
        // dialog, and in both cases the REND row stays. In between, with the server reachable,
        // sending gets as far as asking for a user.
        val veg = open("123", "5998200500035")
        val send = veg.findViewById<Button>(R.id.veg_btn)
        TestSupport.offline {
            send.performClick()
            TestSupport.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("A server nem elérhető") == true }
        }
        send.performClick()
        TestSupport.waitUntil { shadowOf(veg).peekNextStartedActivityForResult() != null }
        TestSupport.offline {
            shadowOf(veg).receiveResult(shadowOf(veg).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("ID", "7"))
            TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Hálózati hiba") == true }
        }
        assertEquals(1, rendCount())
    }

    @Test
    fun helpersHandOnTheServersAnswerOrTheFailure() {
        // Each helper hands its answer to a callback; call clears the map, fires all three and
        // waits until each one has answered.
        Common.cegID = "123"
        val answers = mutableMapOf<String, String>()
        val call = {
            answers.clear()
            NET.post(mapOf("hello" to "02:00:00:00:00:00", "cegkod" to "123"), "[]") { answers["post"] = it }
            NET.httpRequest_background(app, mapOf("json" to "[]")) { answers["background"] = it }
            NET.httpRequest(app, mapOf("sendRendeles" to "02:00:00:00:00:00", "selectedUserId" to "Kovács Anna"),
                mapOf("json" to "[{\"VKOD\":\"5998200500011\",\"MENY\":\"1.0000\"}]")) { answers["multi"] = it }
            TestSupport.waitUntil { answers.size == 3 }
        }
        call()
        // With the server reachable, post gets OK, a bare json request gets an UNKNOWN_REQUEST
        // error, and the multipart request gets ["OK"] and stores the user value exactly as given.
        assertEquals("OK", answers["post"])
        assertEquals("UNKNOWN_REQUEST", JSONObject(answers["background"]).getString("ERROR"))
        assertEquals("[\"OK\"]", answers["multi"])
        assertEquals("Kovács Anna", storedOrder().getString("selectedUserId"))

        // Offline, the background and multipart helpers answer with a NETWORK_ERROR JSON. The
        // failed file download leaves the existing ceg_id.txt unchanged, and get() waits for the
        // task before the looper is idled.
        val ceg = File(app.filesDir, "ceg").apply { mkdirs() }.resolve("ceg_id.txt").apply { writeText("123") }
        TestSupport.offline {
            call()
            SendHttpRequestTask().execute("http://app2.orders.example/ceg_id.txt", "ceg_id.txt").get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("NETWORK_ERROR", "NETWORK_ERROR"), listOf("background", "multi").map { JSONObject(answers[it]).getString("ERROR") })
        assertEquals("123", ceg.readText())
    }
}
