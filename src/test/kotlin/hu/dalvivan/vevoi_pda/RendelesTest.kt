/*
 * Drives the order-entry and overview screens against the master data that TestSupport.loadTorzs
 * puts into Offline2. Each screen is opened from MainActivity's menu with a saved company code and
 * today's refresh date. Input reaches a screen either as text followed by an Enter key or as a
 * scanner broadcast. Results are read back from the views, from toasts and from the REND table
 * through rend().
 */
package hu.dalvivan.vevoi_pda

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Order entry and the overview, on the stand-in's master data
@RunWith(RobolectricTestRunner::class)
class RendelesTest {
    lateinit var app: Application
    lateinit var main: MainActivity

    @Before
    fun setUp() {
        app = TestSupport.setUp()
        TestSupport.loadTorzs(app)
        main = TestSupport.startMain(app, "123", TestSupport.today)
    }

    /**
     * Clicks the menu button, takes the intent MainActivity started and builds that activity from
     * it, so the screen gets exactly the extras the menu passes.
     */
    private fun <T : Activity> open(button: Int, type: Class<T>): T {
        main.findViewById<Button>(button).performClick()
        return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The screens act on Enter, so setting the text alone triggers nothing; only the ACTION_DOWN
     * event is sent.
     */
    private fun Activity.enter(id: Int, text: String) {
        findViewById<EditText>(id).setText(text)
        findViewById<EditText>(id).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Flattens REND into one line: dumpCursorToString writes each column as name=value, only those
     * lines are kept, trimmed and joined by spaces. Ordering by barcode keeps the string stable,
     * and an empty table gives an empty string.
     */
    private fun rend() = DBHelper(app, "Offline2").readableDatabase.use {
        DatabaseUtils.dumpCursorToString(it.rawQuery("SELECT CMV_vkod, MENY, netto, brutto FROM REND ORDER BY CMV_vkod", null))
            .lines().filter { "=" in it }.joinToString(" ") { it.trim() }
    }

    @Test
    fun barcodeTypedOrScannedIsOrdered() {
        val rend = open(R.id.Rend_button, RendelesFelvetelActivity::class.java)
        rend.enter(R.id.rend_vonalkod, "5998200500011")
        // A barcode lookup fills, in this order, name, packing note, unit price as net/gross,
        // discount price, discount percent and stock; the milk has no discount, so its discount
        // price is 0/0.
        assertEquals(listOf("Tej 2,8% 1l", "12 db / karton", "189/240.03", "0/0", "0%", "240 db"),
            listOf(R.id.rend_termek_nev_edit, R.id.rend_log_text, R.id.rend_egyseg_ar_edit, R.id.rend_eng_ar_edit,
                R.id.rend_vissza_edit, R.id.rend_keszlet_edit).map { rend.text(it) })
        rend.enter(R.id.rend_mennyiseg_edit, "2")

        // This is the scan path: the broadcast action and extra names come from string resources,
        // and idling the main looper lets the registered receiver run before the checks.
        app.sendBroadcast(Intent(app.getString(R.string.scan_action)).putExtra(app.getString(R.string.scan_data), "5998200500028"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Fehér kenyér 500g", rend.text(R.id.rend_termek_nev_edit))
        assertEquals("315/400.05", rend.text(R.id.rend_eng_ar_edit))
        assertEquals("5%", rend.text(R.id.rend_vissza_edit))
        rend.enter(R.id.rend_mennyiseg_edit, "3")

        // Re-entering a barcode that is already ordered shows its stored quantity, 2, instead of
        // an empty field.
        rend.enter(R.id.rend_vonalkod, "5998200500011")
        assertEquals("2", rend.text(R.id.rend_mennyiseg_edit))
        rend.enter(R.id.rend_mennyiseg_edit, "5")
        // The new 5 replaces the earlier 2 rather than adding to it: 5 × 189 = 945 net and 5 ×
        // 240.03 = 1200.15 gross. The bread row uses its discount price: 3 × 315 = 945 and 3 ×
        // 400.05 = 1200.15.
        assertEquals("CMV_vkod=5998200500011 MENY=5.0000 netto=945.0000 brutto=1200.1500 " +
            "CMV_vkod=5998200500028 MENY=3.0000 netto=945.0000 brutto=1200.1500", rend())
        // The item count is the number of REND rows, 2, not the three entries. The last-item field
        // holds the product just recorded, and the unit price field is cleared for the next one.
        assertEquals("2", rend.text(R.id.rend_tetel_edit))
        assertEquals("Tej 2,8% 1l", rend.text(R.id.rend_utolso_edit))
        assertEquals("", rend.text(R.id.rend_egyseg_ar_edit))
    }

    @Test
    fun wrongInputGivesToastAndWritesNothing() {
        val rend = open(R.id.Rend_button, RendelesFelvetelActivity::class.java)
        // Each bad input is refused with its own toast, and none of them writes to REND, as the
        // empty rend() at the end checks. An unknown barcode leaves the name field at its
        // placeholder, so the quantity that follows is refused for lack of a product.
        rend.enter(R.id.rend_vonalkod, "")
        assertEquals("Nem adott meg Vonalkódot!", ShadowToast.getTextOfLatestToast())
        rend.enter(R.id.rend_vonalkod, "1111111111111")
        assertEquals("Az azonosítás sikertelen", ShadowToast.getTextOfLatestToast())
        assertEquals("Termék megnevezés", rend.text(R.id.rend_termek_nev_edit))
        rend.enter(R.id.rend_mennyiseg_edit, "2")
        assertEquals("Nincs kiválasztva termék!", ShadowToast.getTextOfLatestToast())
        // A valid product is chosen first so that the quantity checks, empty and non-numeric, are
        // reached.
        rend.enter(R.id.rend_vonalkod, "5998200500035")
        rend.enter(R.id.rend_mennyiseg_edit, "")
        assertEquals("Nem adott meg mennyiséget!", ShadowToast.getTextOfLatestToast())
        rend.enter(R.id.rend_mennyiseg_edit, "2x")
        assertEquals("A beírt mennyiség tartalmaz nem szám karaktert!", ShadowToast.getTextOfLatestToast())
        assertEquals("", rend())
    }

    @Test
    fun overviewListsOrderedItems() {
        // Rows are put into REND directly, the second one with decimal commas.
        DBHelper(app, "Offline2").writableDatabase.use {
            it.execSQL("INSERT INTO REND VALUES ('5998200500011', '2.0000', '378.0000', '480.0600')")
            it.execSQL("INSERT INTO REND VALUES ('5998200500042', '6,0000', '594,0000', '754,3800')")
        }
        val attek = open(R.id.Attekint_button, AttekintesActivity::class.java)
        val list = attek.findViewById<ListView>(R.id.attekint_view)
        // Each row view is built through the adapter, and its five fields are joined with |.
        val rows = (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list)
            listOf(R.id.attek_item_nev, R.id.attek_item_meny, R.id.attek_item_me, R.id.attek_item_netto, R.id.attek_item_brutto)
                .joinToString("|") { row.findViewById<TextView>(it).text }
        }
        // Quantity is shown as stored, comma included, while net and gross come out with a dot.
        // The totals add both rows: 378 + 594 = 972 and 480.06 + 754.38 = 1234.44.
        assertEquals(listOf("Tej 2,8% 1l|2.0000|db|378.0000|480.0600", "Ásványvíz 1,5l|6,0000|db|594.0000|754.3800"), rows)
        assertEquals("972.0000", attek.text(R.id.attek_netto_edit))
        assertEquals("1234.4400", attek.text(R.id.attek_brutto_edit))
        assertEquals("2", attek.text(R.id.attek_tetel_edit))
    }
}
