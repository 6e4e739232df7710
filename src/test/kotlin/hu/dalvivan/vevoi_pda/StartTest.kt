/*
 * Checks how MainActivity starts depending on whether a company code is saved in
 * files/ceg/ceg_id.txt. It also checks how CegkodActivity validates a new code and hands it back
 * as a result for MainActivity to save. Finally it checks that Back asks for confirmation before
 * exiting.
 */
package hu.dalvivan.vevoi_pda

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// The start and the company code
@RunWith(RobolectricTestRunner::class)
class StartTest {
    lateinit var app: Application

    @Before
    fun setUp() {
        app = TestSupport.setUp()
    }

    @Test
    fun startWithoutCodeAsksForIt() {
        // With no saved code, the main screen asks for one by starting CegkodActivity for a result
        // with request code 10.
        val main = TestSupport.startMain(app)
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(CegkodActivity::class.java.name, next.intent.component!!.className)
        assertEquals(10, next.requestCode)
    }

    @Test
    fun startWithSavedCodeShowsMenu() {
        // With a saved code and today's refresh date, the code is loaded into Common.cegID, the
        // menu replaces the opening image, and the date label shows the stored date.
        val main = TestSupport.startMain(app, "123", TestSupport.today)
        assertEquals("123", Common.cegID)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.nyito_img).visibility)
        assertEquals(TestSupport.today, main.findViewById<TextView>(R.id.frissites_l2).text.toString())
    }

    @Test
    fun codeIsCheckedAndSaved() {
        val main = TestSupport.startMain(app, refreshDate = TestSupport.today)
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        val enter = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        // Runs twice, confirming once with the save button and once with Enter, each time on a
        // fresh CegkodActivity built from the intent MainActivity sent.
        for (byEnter in listOf(false, true)) {
            val ceg = Robolectric.buildActivity(CegkodActivity::class.java, asked).setup().get()
            val edit = ceg.findViewById<EditText>(R.id.cegkod_edit)
            val take = { code: String ->
                edit.setText(code)
                if (byEnter) edit.dispatchKeyEvent(enter) else ceg.findViewById<Button>(R.id.ceg_mentes).performClick()
            }
            // An empty code, one shorter than three characters and one with a non-digit each get
            // their own toast and leave the screen open.
            for ((code, toast) in listOf("" to "Nem adott megcégkódot!", "12" to "A cégkód legalább 3 karakter hosszú!",
                    "12a" to "A cégkód tartalmaz nem szám karaktert!")) {
                take(code)
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
                assertFalse(ceg.isFinishing)
            }
            // A valid code finishes the screen with RESULT_OK. The file is written only once that
            // result is fed to MainActivity, and the second round's 456 replaces the first round's
            // 123.
            take(if (byEnter) "456" else "123")
            assertTrue(ceg.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(ceg).resultCode)
            shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(ceg).resultIntent)
            assertEquals(if (byEnter) "456" else "123", File(app.filesDir, "ceg/ceg_id.txt").readText())
        }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu).visibility)

        // This activity is built without an intent. Back only opens the exit confirmation, and the
        // activity finishes once the positive button is pressed and the looper has run.
        val ceg = Robolectric.buildActivity(CegkodActivity::class.java).setup().get()
        ceg.onBackPressed()
        assertEquals("Biztos kilép a Programból?",
            ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertFalse(ceg.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ceg.isFinishing)
    }
}
