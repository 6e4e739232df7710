/*
 * Shows a summary of the stored order lines. It reads every row of REND, joined through EAN to
 * CIK, from the Offline2 database and builds one attekModel per row for attekAdapter, while
 * summing net and gross values and counting rows. All of this happens in one cursor pass, and the
 * database is closed before any view is touched. The header column widths are then set from a
 * shared width unit kept in Common.attek_width, and the list and totals are shown.
 */
package hu.dalvivan.vevoi_pda

import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.widget.TextView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class AttekintesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attekintes)

        var cignev: String
        var tetels = 0
        var netto = 0.0
        var brutto = 0.0

        val data = ArrayList<Map<String, String>>()
        val models = ArrayList<attekModel>()

        val db_obj = DBHelper(this, "Offline2")
        val db = db_obj.readableDatabase

        // Because of distinct, rows that match in name, quantity, unit, net and gross collapse
        // into one, so they are listed, counted and summed only once.
        val cursor = db.rawQuery("select distinct cik.CIK_rnev as Megn," +
                "rend.MENY as menny," +
                "cik.ME_rnev as DB," +
                "rend.netto as netto, " +
                "rend.brutto as brutto " +
                "from REND as rend " +
                "inner join EAN as ean on(ean.CMV_vkod = rend.CMV_vkod) " +
                "inner join CIK as cik on(ean.CIK_id = cik.CIK_id)",
            null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val k_netto = cursor.getString(cursor.getColumnIndex("netto"))
                val k_brutto = cursor.getString(cursor.getColumnIndex("brutto"))
                val netto_conv = k_netto.replace(",",".")
                netto += netto_conv.toDouble()
                val brutto_conv = k_brutto.replace(",",".")
                brutto += brutto_conv.toDouble()

                val item = mutableMapOf<String, String>("col1" to cursor.getString(cursor.getColumnIndex("Megn")),
                    "col2" to cursor.getString(cursor.getColumnIndex("menny")),
                    "col3" to cursor.getString(cursor.getColumnIndex("DB")),
                    "col4" to netto_conv,
                    "col5" to brutto_conv,
                    "URID" to tetels.toString())
                data.add(item)

                cignev = cursor.getString(cursor.getColumnIndex("Megn"))
                val mennyi = cursor.getString(cursor.getColumnIndex("menny"))
                val egyseg = cursor.getString(cursor.getColumnIndex("DB"))

                models.add(attekModel(cignev,mennyi,egyseg,netto_conv,brutto_conv))
                // tetels counts the lines, and before this increment it also gave each data row
                // its zero-based URID.
                tetels++

            } while (cursor.moveToNext())
        }

        cursor?.close()
        db.close()
        db_obj.close()

        val view = findViewById<ListView>(R.id.attekint_view)
        Common.attek_height = (view.measuredHeight/4)
        Common.attek_width = (view.measuredWidth/20)

        Log.i("View méret:","height: "+Common.attek_height+" width: "+Common.attek_width)
        val metrics = DisplayMetrics()
        val w = this.windowManager
        w.defaultDisplay.getMetrics(metrics)

        // The screen width minus 16 px is split into 20 units; for example 1096 px gives
        // (1096-16)/20 = 54, which replaces the attek_width set from the ListView above.
        val width = (metrics.widthPixels-16) / 20
        val height = metrics.heightPixels
        Common.attek_width = Common.toPx(width)

        Log.i("Képernyő méret:","height: "+width+" width: "+height)

        // The five headers take 8, 2, 2, 4 and 4 units, 20 in total, matching the 20-way split of
        // the screen width.
        findViewById<TextView>(R.id.attek_item_nev_head).getLayoutParams().width = Common.toDp((Common.attek_width)*8)
        findViewById<TextView>(R.id.attek_item_meny_head).getLayoutParams().width = Common.toDp((Common.attek_width)*2)
        findViewById<TextView>(R.id.attek_item_me_head).getLayoutParams().width = Common.toDp((Common.attek_width)*2)
        findViewById<TextView>(R.id.attek_item_netto_head).getLayoutParams().width = Common.toDp((Common.attek_width)*4)
        findViewById<TextView>(R.id.attek_item_brutto_head).getLayoutParams().width = Common.toDp((Common.attek_width)*4)

        val adapter = attekAdapter(this, models)

        view.adapter = adapter
        // Totals are shown with four decimals, and format uses the default locale, so the
        // separator may be a comma.
        findViewById<TextView>(R.id.attek_brutto_edit).setText("%.4f".format(brutto))
        findViewById<TextView>(R.id.attek_netto_edit).setText("%.4f".format(netto))
        findViewById<TextView>(R.id.attek_tetel_edit).setText(tetels.toString())

        }

}
