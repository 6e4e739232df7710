/*
 * Shows a centred popup without an action bar, holding a spinner of the "nev" values from
 * Common.spinner_pars, which RendelesVeglegesitesActivity fills before starting it. The button
 * returns the entry at the selected position as Name and ID extras with RESULT_OK, then closes the
 * popup.
 */
package hu.dalvivan.vevoi_pda

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import kotlin.math.roundToInt

class SpinnerActivity:AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spinner)

        val actionBar = supportActionBar
        actionBar?.hide()

        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        // The popup is 95% of the screen width, e.g. 1080 px gives 1026, and Common.toPx(350)
        // high.
        this.window.setLayout((width * 0.95).roundToInt(), Common.toPx(350))

        val w = this.window
        val wlp = w.attributes
        wlp.gravity = Gravity.CENTER
        wlp.x = 0
        wlp.y = 0
        w.attributes = wlp
        val spinnerArray = ArrayList<String>()
        if (Common.spinner_pars != null) {
            // The list keeps the order of spinner_pars, so a spinner position is also an index
            // into that array; an empty array gives an empty spinner.
            for (i in 0..Common.spinner_pars.length() - 1) {
                val object_l: JSONObject = Common.spinner_pars.get(i) as JSONObject
                spinnerArray.add(object_l.getString("nev"))
            }
        }
        val adapter : ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            R.layout.spinner_item,
            spinnerArray
        )
        val sItems = findViewById<Spinner>(R.id.spinner_pop_spinner)
        sItems.setAdapter(adapter)
        var selectedItem = ""
        // Starts at 0, so a press before any selection callback sends the first entry.
        var selectedposition = 0
        sItems.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedItem = parent.getItemAtPosition(position).toString()
                selectedposition = position
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        val pop_btn:Button = findViewById(R.id.spinner_pop_button)
        pop_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                senddata(selectedposition)
            }
        })
    }
    fun senddata(selectedItem :Int){
        Log.i("send",selectedItem.toString())
        Log.i("send",Common.spinner_pars.toString())
        // optString returns the object at the index as text. When the index has no entry, e.g. in
        // an empty list, the fallback gives nev "" and id "-1", which the caller sends as the
        // user.
        val p_obj:JSONObject = JSONObject(Common.spinner_pars.optString(selectedItem, "{\"nev\":\"\",\"id\":\"-1\"}"))
        val resultIntent = Intent()
        resultIntent.putExtra("Name",p_obj.getString("nev"))
        resultIntent.putExtra("ID",p_obj.getString("id"))
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
