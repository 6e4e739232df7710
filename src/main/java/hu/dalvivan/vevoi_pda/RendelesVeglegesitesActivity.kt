/*
 * Shows totals of the order lines stored locally in REND, and uploads them when the send button is
 * pressed. onCreate sums netto and brutto over the REND rows joined with EAN and CIK, and counts
 * them. The button first checks that REND is not empty and that NET reports a connection. It then
 * sends a hello request, stores the user list in Common.spinner_pars and starts SpinnerActivity
 * with request code 10. onActivityResult passes the chosen ID to veglegesites, which posts every
 * REND row as JSON and clears REND when the server accepts them or answers STORE_WITH_ERRORS.
 */
package hu.dalvivan.vevoi_pda

import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import hu.dalvivan.logbordtabletuk.NET
import org.json.JSONArray
import org.json.JSONObject

class RendelesVeglegesitesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rendeles_veglegesites)
        // Running totals filled by the cursor loop below; tetels counts the rows the query
        // returns.
        var tetels = 0
        var netto_sum:Double = 0.0
        var brutto_sum:Double = 0.0
        val dbHelper = DBHelper(this,"Offline2")
        val db: SQLiteDatabase = dbHelper.readableDatabase
        // Only REND rows whose CMV_vkod has an EAN entry, whose CIK_id in turn exists in CIK, are
        // returned and summed. DISTINCT merges rows that are identical in all five selected
        // columns.
        val c: Cursor? = db.rawQuery("select distinct cik.CIK_rnev as Megn,rend.MENY as menny,cik.ME_rnev as DB,rend.netto as netto, rend.brutto as brutto from REND as rend inner join EAN as ean on(ean.CMV_vkod = rend.CMV_vkod) inner join CIK as cik on(ean.CIK_id = cik.CIK_id)",null)
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    val netto =
                        c.getString(c.getColumnIndex("netto"))
                    val brutto =
                        c.getString(c.getColumnIndex("brutto"))

                    // Stored amounts may use a decimal comma, which is swapped for a point before
                    // parsing, e.g. "12,50" becomes 12.5; text that still does not parse throws
                    // NumberFormatException.
                    netto_sum+=netto.replace(",",".").toDouble()
                    brutto_sum+=brutto.replace(",",".").toDouble()
                    tetels++


                } while (c.moveToNext())
            }
        }
        // The database is only read here, so it is closed before the views are filled; the click
        // handler and veglegesites open their own helpers.
        c?.close()
        db.close()
        dbHelper.close()

        val veg_brutto_edit : TextView = findViewById<TextView>(R.id.veg_brutto_edit)
        // Four decimals, e.g. 12.5 shows as 12.5000; String.format uses the default locale, so the
        // separator may be a comma.
        veg_brutto_edit.text = String.format("%.4f",brutto_sum)
        val veg_netto_edit : TextView = findViewById<TextView>(R.id.veg_netto_edit)
        veg_netto_edit.text = String.format("%.4f",netto_sum)
        val veg_tetel_edit : TextView = findViewById<TextView>(R.id.veg_tetel_edit)
        veg_tetel_edit.text = tetels.toString()

        val elkuldes_btn = findViewById<Button>(R.id.veg_btn)
        elkuldes_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // REND is counted again on each press because its content can change after
                // onCreate, e.g. when veglegesites clears it.
                val dbHelper = DBHelper(
                    this@RendelesVeglegesitesActivity,
                    "Offline2"
                )
                val read: SQLiteDatabase = dbHelper.readableDatabase
                // count() yields exactly one row, so the do/while below runs once, and the string
                // "0" means REND is empty.
                val cur: Cursor? = read.rawQuery(
                    "select count(CMV_vkod) as cnt from REND",
                    null
                )
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        do {
                            val tetelszam: String =
                                cur.getString(cur.getColumnIndex("cnt"))
                            if (tetelszam =="0") {
                                Toast.makeText(
                                    this@RendelesVeglegesitesActivity,
                                    "Még nincs semmi rögzítve!",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                if (!NET.isConnectingToInternet(this@RendelesVeglegesitesActivity)) {
                                    Toast.makeText(
                                        this@RendelesVeglegesitesActivity,
                                        "Nincs internet elérés!",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // The first request carries "hello" with Common.macAddress;
                                    // only the exact reply "OK" lets the upload continue, and any
                                    // other reply is shown in a toast.
                                    val url_and_param: MutableMap<String, String> =
                                        mutableMapOf()
                                    url_and_param["hello"] = Common.macAddress
                                    NET.get(
                                        url_and_param,
                                        { result ->
                                            if (result.equals("OK")) {
                                                val get_post: MutableMap<String, String> =
                                                    mutableMapOf()
                                                get_post["getMACWebUsers"] = Common.macAddress
                                                // The second request asks for the user list for this
                                                // MAC address. A reply without ERROR is parsed as a
                                                // JSON array and kept in Common.spinner_pars for
                                                // SpinnerActivity, and the picker is started with
                                                // request code 10, which onActivityResult matches. A
                                                // reply containing ERROR skips the picker and sends
                                                // the order with user "-1".
                                                NET.get(get_post, { result ->
                                                    if (result.indexOf("ERROR") == -1)
                                                    {
                                                        Common.spinner_pars = JSONArray(result)
                                                        intent = Intent(this@RendelesVeglegesitesActivity, SpinnerActivity::class.java)
                                                        startActivityForResult(intent, 10)

                                                    } else {
                                                        veglegesites("-1")
                                                    }
                                                })

                                            } else {
                                                Toast.makeText(
                                                    this@RendelesVeglegesitesActivity,
                                                    "A server nem elérhető, kérjük ellnőrizze a WIFI kapcsolatot. Server uzenet: $result",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        })
                                }
                            }

                        } while (cur.moveToNext())
                    }
                }
                // Closed after the loop; the network callbacks do not use this cursor or this
                // helper.
                cur?.close()
                dbHelper.close()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker started with code 10 is handled; a picker closed without RESULT_OK sends
        // nothing.
        if(requestCode == 10 && resultCode == RESULT_OK)
        {
            val name:String? = data?.getStringExtra("Name")
            val id:String? = data?.getStringExtra("ID")
            // ID comes from SpinnerActivity.senddata and is "-1" when no list entry existed at the
            // chosen index; a missing ID ends in a thrown NullPointerException.
            if (id != null) {
                veglegesites(id)
            } else {
                throw NullPointerException()
            }
        }
    }

    /**
     * Reads every REND row into an array of objects like {"VKOD":"123","MENY":"2"} and posts it as
     * the json field. The parameters carry sendRendeles with the MAC address, selectedUserId with
     * user, and cegkod with Common.cegID. REND is emptied on the exact reply ["OK"], or on an
     * error object whose ERROR is STORE_WITH_ERRORS; any other reply leaves the rows in REND.
     */
    fun veglegesites(user:String) {
        val array = JSONArray()
        val dbHelper = DBHelper(this, "Offline2")
        val db: SQLiteDatabase = dbHelper.readableDatabase
        val c: Cursor? = db.rawQuery("select * from REND", null)
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    val obj = JSONObject()
                    val cmv_vkod =
                        c.getString(c.getColumnIndex("CMV_vkod"))
                    val meny =
                        c.getString(c.getColumnIndex("MENY"))
                    obj.put("VKOD", cmv_vkod)
                    obj.put("MENY", meny)
                    array.put(obj)

                    Log.i("JSON", array.toString())
                } while (c.moveToNext())
            }
            c.close()
        }
        // Only db is closed here; dbHelper stays open because the reply callback opens it again
        // for writing.
        db.close()
        var rendeles_json = array.toString()
        var params: MutableMap<String, String> = mutableMapOf()
        params["sendRendeles"] = Common.macAddress
        params["selectedUserId"] = user
        params["cegkod"] = Common.cegID
        var post: MutableMap<String, String> = mutableMapOf()
        post["json"] = rendeles_json
        NET.httpRequest(this@RendelesVeglegesitesActivity, params,post, { result ->
                if (result.equals("[\"OK\"]"))
                {
                    // The exact reply ["OK"] means the server took the order, so the local lines
                    // are deleted.
                    val dbwrite: SQLiteDatabase = dbHelper.writableDatabase
                    dbwrite.delete("REND",null,null)
                    dbwrite.close()
                    Toast.makeText(this@RendelesVeglegesitesActivity,"Rendelést a server fogadta.",Toast.LENGTH_SHORT).show()
                }
                else
                {
                    // Any other reply is parsed as a JSON object with ERROR and ERROR_MSG; text
                    // that is not such an object throws JSONException.
                    val json_err_obj = JSONObject(result)
                    // STORE_WITH_ERRORS still clears REND and then shows ERROR_MSG in a dialog
                    // whose OK button only dismisses it.
                    if(json_err_obj.getString("ERROR") == "STORE_WITH_ERRORS"){
                        val dbwrite: SQLiteDatabase = dbHelper.writableDatabase
                        dbwrite.delete("REND",null,null)
                        dbwrite.close()

                        val builder = AlertDialog.Builder(this@RendelesVeglegesitesActivity)
                        builder.setTitle("Nem rögzíthető cikkek")
                        builder.setMessage(json_err_obj.getString("ERROR_MSG"))
                        builder.setPositiveButton("OK",DialogInterface.OnClickListener { dialog, which ->

                        })
                        val dialog = builder.create()
                        dialog.show()

                    }else {
                        // Every other error keeps REND intact and shows the same dialog.
                        val builder = AlertDialog.Builder(this@RendelesVeglegesitesActivity)
                        builder.setTitle("Nem rögzíthető cikkek")
                        builder.setMessage(json_err_obj.getString("ERROR_MSG"))
                        builder.setPositiveButton("OK",DialogInterface.OnClickListener { dialog, which ->

                        })
                        val dialog = builder.create()
                        dialog.show()
                    }
                    // When ERROR_MSG equals "Security hiba", finishAffinity closes this activity
                    // and those below it in the task, right after the dialog is shown.
                    if(json_err_obj.getString("ERROR_MSG") == "Security hiba"){
                        finishAffinity()
                    }
                }
        })
    }
}
