/*
 * Runs the master-data download through the local HTTP server that TestSupport.setUp installs as
 * proxy. It then checks Offline2's tables, the refresh date kept both in Offline2 and in the app's
 * own database, and the dialog that ends each path. The work runs in the background, so each test
 * waits for the closing dialog by its title before reading anything.
 */
package hu.dalvivan.vevoi_pda

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.database.DatabaseUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The master-data download and update through the stand-in order server
@RunWith(RobolectricTestRunner::class)
class TorzsadatTest {
    lateinit var app: Application

    @Before
    fun setUp() {
        app = TestSupport.setUp()
    }

    private fun waitForDialog(title: String): AlertDialog {
        // Polls, idling the main looper, until the newest alert dialog has exactly this title,
        // trailing spaces included. It fails after TestSupport.waitUntil's ten seconds.
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Offline is the app's own database class; any other name opens the downloaded file of that
     * name through DBHelper.
     */
    private fun value(db: String, query: String) =
        (if (db == "Offline") Database(app) else DBHelper(app, db)).readableDatabase.use { DatabaseUtils.stringForQuery(it, query, null) }

    private val refreshDate = "SELECT value FROM system_variables WHERE name = 'torzs_last_refresh_date'"

    @Test
    fun startDownloadsThenHandUpdateFindsNothingNewer() {
        // No refresh date is given, so the start itself downloads. Afterwards Offline2 holds four
        // products, barcodes resolve through EAN to CIK, and both databases and the label carry
        // today's date.
        val main = TestSupport.startMain(app, "123")
        waitForDialog("A frissítés befejeződött!").dismiss()
        assertEquals("4", value("Offline2", "SELECT count(*) FROM CIK"))
        assertEquals("Fehér kenyér 500g", value("Offline2", "SELECT CIK_rnev FROM EAN JOIN CIK USING (CIK_id) WHERE CMV_vkod = '5998200500028'"))
        assertEquals(TestSupport.today, value("Offline2", refreshDate))
        assertEquals(TestSupport.today, value("Offline", refreshDate))
        assertEquals(TestSupport.today, main.findViewById<TextView>(R.id.frissites_l2).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu).visibility)

        // A manual update on the same day finds nothing newer and leaves the button labelled
        // Frissítés; Back then leaves the update panel for the menu.
        main.findViewById<Button>(R.id.torzs_button).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.frissites_layout).visibility)
        main.findViewById<Button>(R.id.frissites_button).performClick()
        waitForDialog("Nincs frissebb adatbázis fájl!")
        assertEquals("Frissítés", main.findViewById<Button>(R.id.frissites_button).text.toString())
        main.onBackPressed()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu).visibility)
    }

    @Test
    fun unknownCompanyCodeIsRefused() {
        // Company code 999 is refused, and the stored refresh date keeps the value it had, since
        // no date was given to startMain.
        TestSupport.startMain(app, "999")
        waitForDialog("Azonosítási hiba!")
        assertEquals("111111", value("Offline", refreshDate))
    }

    @Test
    fun recordedOrderIsAskedAboutFirst() {
        TestSupport.loadTorzs(app)
        DBHelper(app, "Offline2").writableDatabase.use {
            it.execSQL("INSERT INTO REND VALUES ('5998200500011', '2.0000', '378.0000', '480.0600')")
        }
        // An old refresh date makes the start update, but a recorded order in REND stops it with a
        // question first. The pause shows that REND is not touched while the dialog waits;
        // confirming empties REND and finishes the update.
        TestSupport.startMain(app, "123", "2000-01-01")
        val dialog = waitForDialog("Van rögzített rendelés! ")
        Thread.sleep(300)
        assertEquals("1", value("Offline2", "SELECT count(*) FROM REND"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForDialog("A frissítés befejeződött!")
        assertEquals("0", value("Offline2", "SELECT count(*) FROM REND"))
    }
}
