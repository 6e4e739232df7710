/*
 * Asks for a company code and hands it back to the calling activity. On the save button or the
 * Enter key it checks that the text is non-empty, at least three characters long and parsable as
 * an Int. If it passes, the code goes back as the ceg_id extra with RESULT_OK and the activity
 * finishes. A failed check only shows a Toast and leaves the screen open, and Back asks for
 * confirmation before closing the whole task.
 */
package hu.dalvivan.vevoi_pda

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class CegkodActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cegkod)

        //Ne jelenjen meg a billentyűzet
        findViewById<EditText>(R.id.cegkod_edit).showSoftInputOnFocus = false
        findViewById<Button>(R.id.ceg_mentes).setOnClickListener {
            val cegkod = findViewById<EditText>(R.id.cegkod_edit).text.toString()



            if ( cegkod == "" ) {
                Toast.makeText(this, "Nem adott megcégkódot!", Toast.LENGTH_LONG).show()
            } else if (cegkod.length < 3) {
                Toast.makeText(this, "A cégkód legalább 3 karakter hosszú!", Toast.LENGTH_LONG).show()
            } else {

                // parseInt accepts a leading sign and rejects values outside the Int range, so
                // "-12" passes, while 9999999999 gets the non-digit message.
                var correct_cegkod = true
                try {
                    Integer.parseInt(cegkod)
                } catch (nfe: NumberFormatException) {
                    correct_cegkod = false
                }
                if (correct_cegkod) {
                    val i = Intent()
                    // The extra is read again from the field, which holds the same text that was
                    // just checked.
                    i.putExtra("ceg_id", findViewById<EditText>(R.id.cegkod_edit).text.toString())
                    setResult(Activity.RESULT_OK, i)
                    finish()
                } else {
                    Toast.makeText(this, "A cégkód tartalmaz nem szám karaktert!", Toast.LENGTH_LONG).show()
                }


            }


        }

        // The key listener repeats the button's checks, so Enter also submits.
        findViewById<EditText>(R.id.cegkod_edit).setOnKeyListener { v, keyCode, event ->
            var handled = false
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                val cegkod = findViewById<EditText>(R.id.cegkod_edit).text.toString()
                if (cegkod == "") {
                    Toast.makeText(this, "Nem adott megcégkódot!", Toast.LENGTH_LONG).show()
                } else if (cegkod.length < 3) {
                    Toast.makeText(this, "A cégkód legalább 3 karakter hosszú!", Toast.LENGTH_LONG).show()
                } else {

                    var correct_cegkod = true
                    try {
                        Integer.parseInt(cegkod)
                    } catch (nfe: NumberFormatException) {
                        correct_cegkod = false
                    }
                    if (correct_cegkod) {
                        val i = Intent()
                        i.putExtra("ceg_id", findViewById<EditText>(R.id.cegkod_edit).text.toString())
                        setResult(Activity.RESULT_OK, i)
                        finish()
                    } else {
                        Toast.makeText(this, "A cégkód tartalmaz nem szám karaktert!", Toast.LENGTH_LONG).show()
                    }

                }
                // Returning true for every Enter key event keeps the EditText from handling Enter
                // itself, whatever the check result.
                handled = true
            }
            handled
        }



    }


    override fun onBackPressed() {

        val adb = AlertDialog.Builder(this)
        adb.setTitle("Biztos kilép a Programból?")
        // finishAffinity closes this activity and every activity below it in the same task, so Yes
        // exits the program rather than only this screen.
        adb.setPositiveButton("Igen", DialogInterface.OnClickListener { dialog, which ->
            finishAffinity()
            super.onBackPressed()
        })
        // Mégsem has an empty handler, so the dialog just closes and the activity stays.
        adb.setNeutralButton("Mégsem") { dialog, which ->
        }
        val ad = adb.create()
        ad.show()
    }
}
