/*
 * The main screen of a scanner-based ordering app. On creation it works out the device MAC address
 * and registers a receiver for scanner broadcasts. After a two-second delay it loads the stored
 * company code from internal storage, or asks for it through CegkodActivity. Once a code exists,
 * it reads the last master-data refresh date from the local database and decides whether to
 * refresh, warning about pending REND orders before handing the MAC, date and code to NET.get. The
 * menu and the refresh panel share the screen; menu_activate and frissites_activate switch between
 * them and both show the shared dbVal in frissites_l2.
 */
package hu.dalvivan.vevoi_pda

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat

import hu.dalvivan.logbordtabletuk.NET

import kotlinx.android.synthetic.main.activity_main.*

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.Byte
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Scanner

/**
 * Owns the startup sequence, the menu/refresh-panel switching and the scan receiver's lifetime,
 * from onCreate to onDestroy.
 */
class MainActivity : AppCompatActivity() {

    // Forwards barcodes from the scanner broadcast to the current scan callback
    private val myBroadcastReceiver = object : BroadcastReceiver() {
        // Only the action named by R.string.scan_action is handled. The barcode extra is
        // force-unwrapped, so a matching broadcast without that extra throws here.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == resources.getString(R.string.scan_action)) {
                val barcode = intent.getStringExtra(resources.getString(R.string.scan_data))!!
                try {
                    // The barcode goes to whatever callback was last assigned to
                    // Common.onScanCallback; this activity assigns its own in onResume. Only
                    // java.lang.Error from the callback is caught, so exceptions still propagate.
                    Common.onScanCallback.invoke(barcode)
                } catch (e: Error) {}
            }
        }
    }
    /**
     * Holds the last barcode passed to searchByVk while this activity's callback was installed.
     */
    var vonalkod = ""
    /**
     * The last refresh date read from system_variables, either in yyyy-MM-dd form or the "111111"
     * marker. It stays at its previous value (empty at first) when no row exists.
     */
    var dbVal = ""

    /**
     * All five are checked together and, if any is missing, requested in a single batch with
     * request code 1000 on API 23 and above.
     */
    var permissions = arrayOf<String>(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Check if the version is marshmallow and higher
        var macAddress = ""
        // From API 23 the address is always read from the wlan0 interface. Below that,
        // WifiManager's connection info is tried first and getMacAddr is the fallback when it
        // returns null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!checkPermisions(permissions)) {
                requestPermissions(permissions,1000)
            }
            // Mac address
            macAddress = getMacAddr()
        }
        else{
            val wifiMan = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInf = wifiMan.getConnectionInfo()

            macAddress = if(wifiInf.getMacAddress() != null) {
                wifiInf.getMacAddress()
            } else {
                getMacAddr()
            }
        }

        val filter = IntentFilter()
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addAction(resources.getString(R.string.scan_action))
        // Registered here and unregistered in onDestroy, so scans are received for the whole life
        // of the activity, not only while it is in the foreground.
        registerReceiver(myBroadcastReceiver, filter)

        // In DEV_mode a fixed address replaces the detected one. That address is what
        // file_download later sends as getTorzs.
        if(Common.DEV_mode){
            macAddress = "00:23:68:cf:cf:11"
        }
        Common.macAddress = macAddress
        val TAG = "MAC address"
        Log.i(TAG, Common.macAddress)


        // By the time this runs the menu has normally been laid out, so menu_activate reads
        // non-zero measured sizes. If loadConfig returns false, the refresh check is skipped here
        // and runs later from onActivityResult through saveConfig, while menu_activate still runs
        // now.
        Handler().postDelayed({
            if(loadConfig())
                checkTorzsadatFrisseseg()
            menu_activate()
        }, 2000)

        val vegleg_button:Button = findViewById(R.id.vegleg_button)
        vegleg_button.setOnClickListener {
            val intent = Intent(this, RendelesVeglegesitesActivity::class.java)
            startActivity(intent)
        }

        val Attekint_button:Button = findViewById(R.id.Attekint_button)
        Attekint_button.setOnClickListener {
            val intent = Intent(this, AttekintesActivity::class.java)
            startActivity(intent)
        }

        val Rend_button:Button = findViewById(R.id.Rend_button)
        Rend_button.setOnClickListener {
            val intent = Intent(this, RendelesFelvetelActivity::class.java)
            startActivity(intent)
        }

        val torzs_button:Button = findViewById(R.id.torzs_button)
        torzs_button.setOnClickListener {
            frissites_activate()
        }

        val frissites_button:Button = findViewById(R.id.frissites_button)
        frissites_button.setOnClickListener {
            // The button stays disabled and red until menu_activate or the neutral dialog button
            // re-enables it.
            frissites_button.setEnabled(false)
            frissites_button.setBackgroundResource(R.drawable.red_button)
            frissites_button.setText("várjon...")
            var cimkeSzoveg = frissites_l2.text.toString()
            // The label holds either the raw dbVal or the "Még nem volt!" text set by
            // frissites_activate. Both map back to "111111", so this path behaves like the startup
            // case where no refresh has happened yet.
            if(cimkeSzoveg == "Még nem volt!")
                cimkeSzoveg = "111111"
            else
                cimkeSzoveg = frissites_l2.text.toString()
            torzsFrissites(cimkeSzoveg)
        }
    }

    /**
     * Creates filesDir/ceg if needed and overwrites ceg_id.txt with the code. It then runs the
     * refresh check that startup skipped because the file did not exist.
     */
    fun saveConfig(code:String) {
        val path = filesDir
        val directory = File(path, "ceg")
        directory.mkdirs()
        val file = File(directory, "ceg_id.txt")
        FileOutputStream(file).use {
            it.write(code.toByteArray())
        }
        checkTorzsadatFrisseseg()
    }

    /**
     * On success, the whole file text, untrimmed, becomes Common.cegID and the result is true.
     * Otherwise CegkodActivity is started with request code 10 and false is returned; the answer
     * arrives in onActivityResult.
     */
    fun loadConfig():Boolean {
        val path = filesDir
        val directory = File(path, "ceg")
        val config_filename = "ceg_id.txt"
        val file = File(directory, config_filename)
        if(file.exists()) {
            val msg = config_filename + " does exist."
            Log.i("file test", msg)
            var ceg_id: String = file.inputStream().bufferedReader().use { it.readText() }
            Common.cegID = ceg_id
            return true
        } else {
            val msg = config_filename + " does not exist."
            Log.i("file test", msg)

            val intent = Intent(this, CegkodActivity::class.java)
            startActivityForResult(intent, 10)
        }
        return false
    }

    /**
     * Only request code 10 is handled. A cancelled result writes no file, so the next launch asks
     * for the code again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The ceg_id extra is force-unwrapped, so a RESULT_OK without it throws.
                    val cegkod = data!!.getStringExtra("ceg_id")
                    Common.cegID = cegkod!!
                    saveConfig(Common.cegID)
                }
            }
        }
    }

    @Throws(IOException::class)
    fun post(urlString: String, params: String, timeout: Int): String? {
        val url = URL(urlString)
        val urlConnection = url.openConnection() as HttpURLConnection
        var result: String? = null
        try {
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.connectTimeout = timeout
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.setRequestProperty("charset", "utf-8")
            urlConnection.setRequestProperty(
                "Content-Length",
                Integer.toString(params.toByteArray().size)
            )
            DataOutputStream(urlConnection.outputStream).use { wr ->
                wr.writeBytes(params)
                wr.flush()
            }
            urlConnection.inputStream.use { inputStream ->
                Scanner(inputStream).useDelimiter("\\A").use { s ->
                    if (s.hasNext()) {
                        result = s.next()
                    }
                }
            }
        } finally {
            urlConnection.disconnect()
        }
        return result
    }

    //GET
    @Throws(IOException::class)
    fun sendGetRequest(userName: String, password: String) {
        val urlParams = URLEncoder.encode("hello","UTF-8") + "=" +URLEncoder.encode(userName,"UTF-8")
        val filterParams = urlParams+"&"+URLEncoder.encode("cegkod", "UTF-8") + "=" +URLEncoder.encode(password,"UTF-8")

        val url = URL("http://dev.vendor.example/application/vpda/remote_rendeles.php?"+filterParams)
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // The query string carries the credentials, so it is left out of the output
        println("URL : ${conn.url.toString().substringBefore('?')}")
        // Reading responseCode sends the request. For error status codes the following
        // getInputStream call throws IOException.
        println("Response Code : ${conn.responseCode}")

        BufferedReader(InputStreamReader(conn.inputStream)).use {
            val response = StringBuffer()

            var inputLine = it.readLine()
            while (inputLine != null) {
                response.append(inputLine)
                inputLine = it.readLine()
            }
            it.close()
            println("Response : $response")
        }
    }

    /**
     * Decides whether master data must be refreshed by comparing dbVal with today's date. It
     * either starts torzsFrissites or shows the menu, except in the "111111" case, where both
     * happen.
     */
    fun checkTorzsadatFrisseseg(){
        val dbHelper = Database(this)
        val db = dbHelper.readableDatabase
        val cursor: Cursor =
            db.rawQuery("SELECT value FROM system_variables WHERE name = 'torzs_last_refresh_date'", null)
        // Every matching row is read, so if several exist the last one wins.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val col = cursor.getColumnIndex("value")
                dbVal = cursor.getString(col)
                Log.i("utolsó frissítés", dbVal)
            } while (cursor.moveToNext())
        }
        cursor.close()
        dbHelper.close()

        var lastdownload: List<String>
        var today: List<String>
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val current = formatter.format(Date())
        var showdialog = false
        // showdialog stays false on this branch, so menu_activate also runs right after the
        // refresh starts.
        if(dbVal == "111111"){
            torzsFrissites(dbVal)
        }else {
            // An empty dbVal splits into one empty string. That sorts below the current year, so
            // showdialog becomes true and torzsFrissites receives "".
            lastdownload = dbVal.split("-")
            today = current.split("-")
            // String comparison of the zero-padded yyyy, MM and dd parts orders the same as
            // numeric comparison. A later year or a later month means no refresh, and an earlier
            // year or month means a refresh. In the same month, the same or a later day means
            // none, and anything older than yesterday means a refresh.
            if (lastdownload[0] >= today[0]) {
                if (lastdownload[0] == today[0]) {//ugyanazon az éven vagy e gyártófejjel a nap Tegnap v Ma volt-e
                    if (lastdownload[1] >= today[1]) {
                        if (lastdownload[1] == today[1]) {
                            if (lastdownload[2] >= today[2]) {
                                showdialog = false
                            } else {
                                // Yesterday counts as stale only after the early-morning hours.
                                // For example, last refresh on day 9 and today day 10 of the same
                                // month gives no refresh at 02:30, but a refresh at 04:10.
                                if (lastdownload[2].toInt() + 1 == today[2].toInt()) {
                                    showdialog = false
                                    var calendar: Calendar = Calendar.getInstance()
                                    // HOUR_OF_DAY above 3 means from 04:00 onward.
                                    if (calendar.get(Calendar.HOUR_OF_DAY) > 3)
                                        showdialog = true
                                } else
                                    showdialog = true
                            }
                        } else {
                            showdialog = false
                        }
                    } else {
                        showdialog = true
                    }
                } else {
                    showdialog = false
                }
            } else
                showdialog = true
        }

        if (showdialog) {
            torzsFrissites(dbVal)
        } else {
            menu_activate()
        }
    }

    /**
     * Unless date is "111111", it counts rows in the REND table of the Offline2 database. A
     * non-zero count shows a non-cancelable warning dialog before downloading; zero, or a missing
     * table, downloads immediately.
     */
    fun torzsFrissites(date:String) {
        var feladatlan = "0"
        if(date!="111111") {
            var dbHelper = DBHelper(this, "Offline2")
            val db = dbHelper.readableDatabase
            // This checks the table exists first, so the COUNT query never runs against a missing
            // REND table.
            val query = "SELECT name FROM sqlite_master WHERE type='table' AND name='REND'"
            val cursor: Cursor = db.rawQuery(query, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // COUNT(CMV_vkod) skips rows where that column is null, so only rows with
                        // a value count as pending orders.
                        val query2 = "SELECT COUNT(CMV_vkod) as cnt FROM REND "
                        val cursor2: Cursor = db.rawQuery(query2, null)
                        if (cursor2 != null) {
                            if (cursor2.moveToFirst()) {
                                do {
                                    val col2 = cursor2.getColumnIndex("cnt")
                                    feladatlan = cursor2.getString(col2)
                                    val TAG = "Feladatlan rendelés cnt"
                                    Log.i(TAG, feladatlan)
                                } while (cursor2.moveToNext())
                            }
                            cursor2.close()
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            dbHelper.close()
        }
        if(feladatlan!="0"){
            val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    // Only the positive and neutral buttons are set on the builder, so these two
                    // branches are the ones the dialog can reach.
                    DialogInterface.BUTTON_POSITIVE -> file_download(date)
                    DialogInterface.BUTTON_NEUTRAL -> {
                        // When the refresh panel is hidden (the startup path), the menu is shown
                        // again. When it is visible, the user stays on the panel. The refresh
                        // button is reset either way.
                        val layout: LinearLayoutCompat = findViewById(R.id.frissites_layout)
                        if(layout.visibility != View.VISIBLE) {
                            menu_activate()
                        }
                        frissites_button.setText("Frissítés")
                        frissites_button.setEnabled(true)
                        frissites_button.setBackgroundResource(R.drawable.green_button)
                    }
                    DialogInterface.BUTTON_NEGATIVE ->{
                        Toast.makeText(this,"Negative/No button clicked.",Toast.LENGTH_SHORT).show()
                    }
                }
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Van rögzített rendelés! ")
            builder.setMessage("Ha nem szeretné, hogy elvesszen a rendelése akkor előbb véglegesítse!\nSzeretné most frissíteni a cikktörzset?")
            builder.setCancelable(false)
            builder.setPositiveButton("Frissítés",dialogClickListener)
            builder.setNeutralButton("Mégse",dialogClickListener)
            // Finally, make the alert dialog using builder
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }else{
            file_download(date)
        }
    }

    /**
     * Posts "name=" plus filename and collects the response in 1024-byte chunks. Any Throwable
     * prints its stack trace and returns null instead of partial data.
     */
    fun downloadFile(url: String, filename: String): ByteArray? {
        var urlConnection: HttpURLConnection? = null
        val buffer = ByteArrayOutputStream()
        try {
            println("URL [" + url + "] - Name [" + filename + "]")
            val url2 = URL(url)
            urlConnection = url2.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.connect()

            // This will post the data
            val out = urlConnection.outputStream
            out.write(("name=" + filename).toByteArray())

            // This will read the output from the server
            val input = urlConnection.inputStream
            val data = ByteArray(1024)
            var bytesRead = input.read(data)
            while (bytesRead != -1) {
                buffer.write(data, 0, bytesRead)
                bytesRead = input.read(data)
            }
            urlConnection.disconnect()
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
        return buffer.toByteArray()
    }

    /**
     * The MAC address goes under getTorzs, the refresh date under last_date and the company code
     * under cegkod. FileDownloadListener receives the result.
     */
    fun file_download(date:String) {
        NET.get(
            mutableMapOf("getTorzs" to Common.macAddress, "last_date" to date, "cegkod" to Common.cegID),
            FileDownloadListener(this)
        )
    }

    /**
     * Shows the menu and hides the refresh panel. Four buttons share the menu height minus 24
     * pixels, and the text size is the smaller of a fifth of a button's height and a fourteenth of
     * the width minus 16. For example, height 1000 and width 600 give buttons of 244, candidates
     * 48 and 41, so text size 41.
     */
    fun menu_activate(){//menu buttons
        var menup: LinearLayoutCompat = findViewById(R.id.menu)
        var height = menup.measuredHeight
        var buttonHeight = (height - (4*6)) / 4

        //text size
        var width = menup.measuredWidth
        var width2 = width - 2*8
        var heigth2 = buttonHeight / 5
        var width3 = width2/14
        var textsize = 0
        if(heigth2>width3){
            textsize = width3
        } else {
            textsize = heigth2
        }

        var button1: Button = findViewById(R.id.Attekint_button)
        button1.getLayoutParams().height = buttonHeight

        var button2: Button = findViewById(R.id.torzs_button)
        button2.getLayoutParams().height = buttonHeight

        var button3: Button = findViewById(R.id.vegleg_button)
        button3.getLayoutParams().height = buttonHeight

        var button4: Button = findViewById(R.id.Rend_button)
        button4.getLayoutParams().height = buttonHeight

        button1.setTextSize(textsize.toFloat())
        button2.setTextSize(textsize.toFloat())
        button3.setTextSize(textsize.toFloat())
        button4.setTextSize(textsize.toFloat())

        var imageView: ImageView = findViewById(R.id.nyito_img)
        imageView.setVisibility(View.INVISIBLE)

        menup.setVisibility(View.VISIBLE)

        var menu2: LinearLayoutCompat = findViewById(R.id.frissites_layout)
        menu2.setVisibility(View.INVISIBLE)
        // The raw dbVal is shown here, including "111111". frissites_activate replaces that marker
        // with readable text.
        frissites_l2.text = dbVal

        var gomb2: Button = findViewById(R.id.frissites_button)
        gomb2.setEnabled(true)
        gomb2.setText("Frissítés")
    }

    /**
     * Shows the refresh panel and hides the menu. The refresh button's height is set to the usable
     * width, and the label sizes to half of it. For example, width 600 gives width2 584, a button
     * height of 584, a frissites_l1 width of 292 and a frissites_l2 height of 292.
     */
    fun frissites_activate(){
        if(dbVal=="111111"){//soha nem volt frissítve adat
            frissites_l2.text = "Még nem volt!"
        }else{//már volt frissítve adat
            frissites_l2.text = dbVal
        }

        var menup: LinearLayoutCompat = findViewById(R.id.menu)
        var height = menup.measuredHeight
        // Unlike menu_activate, no spacing is subtracted before dividing by four.
        var buttonHeight = height / 4

        //text size
        var width = menup.measuredWidth
        var width2 = width - 2*8
        var heigth2 = buttonHeight / 5
        var width3 = width2/14
        var textsize = 0
        if(heigth2>width3){
            textsize = width3
        } else {
            textsize = heigth2
        }

        var button2: Button = findViewById(R.id.frissites_button)
        button2.getLayoutParams().height = width2

        var linea1: TextView = findViewById(R.id.frissites_l1)
        linea1.getLayoutParams().width = width2/2

        var linea2: TextView = findViewById(R.id.frissites_l2)
        linea2.getLayoutParams().height = width2/2

        button2.setTextSize(textsize.toFloat())

        var imageView: ImageView = findViewById(R.id.nyito_img)
        imageView.setVisibility(View.INVISIBLE)

        menup.setVisibility(View.INVISIBLE)

        var menu2: LinearLayoutCompat = findViewById(R.id.frissites_layout)
        menu2.setVisibility(View.VISIBLE)
    }

    /**
     * This pairs with the registerReceiver call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(myBroadcastReceiver)
    }

    /**
     * The callback is reinstalled on every resume, so scans return to this activity after another
     * one has replaced Common.onScanCallback.
     */
    override fun onResume() {
        super.onResume()
        Common.onScanCallback = {
            this.searchByVk(it)
        }
    }

    private fun searchByVk(vk: String){
        vonalkod = vk
    }

    /**
     * While the refresh panel is visible, Back returns to the menu instead of leaving the
     * activity.
     */
    override fun onBackPressed() {
        val layout: LinearLayoutCompat = findViewById(R.id.frissites_layout)
        if(layout.visibility == View.VISIBLE)
            menu_activate()
        else
            super.onBackPressed()
    }

    /**
     * Returns true only when no permission in the array is denied; an empty array gives true.
     */
    fun checkPermisions(permissionArray: Array<String>): Boolean {
        var allSuccess = true
        for (i in permissionArray.indices) {
            if (checkCallingOrSelfPermission(permissionArray[i]) == PackageManager.PERMISSION_DENIED)
                allSuccess = false
        }
        return allSuccess
    }

    /**
     * Formats the wlan0 hardware address as colon-separated hex. A null hardware address yields
     * "". A missing wlan0 or any exception yields "02:00:00:00:00:00".
     */
    fun getMacAddr(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0")) continue
                Log.i("Mac info", nif.toString())

                val macBytes = nif.hardwareAddress ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    Log.i("Mac b", b.toString())
                    // Negative bytes sign-extend to eight hex digits, so only the last two are
                    // kept, and single digits get a leading zero. For example, -1 gives
                    // "ffffffff", which becomes "ff", and 10 gives "a", which becomes "0a".
                    var temp = Integer.toHexString(b.toInt())
                    Log.i("Mac temp", temp.toString())
                    if(temp.length<2)
                        temp = "0"+temp
                    else if(temp.length==8)
                        temp = temp.subSequence(6, temp.length).toString()
                    res1.append("$temp:")
                    Log.i("Mac res", res1.toString())
                }

                if (res1.isNotEmpty()) {
                    // This removes the trailing colon appended after the last byte.
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        return "02:00:00:00:00:00"
    }

    /**
     * Uses the same formatting and fallbacks as getMacAddr, but each of the first six positions
     * takes a fixed byte from the constants below. Positions beyond six repeat the sixth value.
     * The length follows the real wlan0 address while the bytes do not.
     */
    fun getMacAddr_teszt(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0")) continue
                Log.i("Mac info", nif.toString())

                val macBytes = nif.hardwareAddress ?: return ""

                val res1 = StringBuilder()
                // Holds the value used for each position; it starts at zero and is overwritten per
                // index.
                var b = Byte.parseByte("0")
                var idx = 0
                for (macByte in macBytes) {
                    if(idx==0)
                        b = Byte.parseByte("-108")
                    else if(idx==1)
                        b = Byte.parseByte("-5")
                    else if(idx==2)
                        b = Byte.parseByte("41")
                    else if(idx==3)
                        b = Byte.parseByte("-60")
                    else if(idx==4)
                        b = Byte.parseByte("-20")
                    else if(idx==5)
                        b = Byte.parseByte("-69")
                    Log.i("Mac b", b.toString())
                    var temp = Integer.toHexString(b.toInt())
                    Log.i("Mac temp", temp.toString())
                    if(temp.length<2)
                        temp = "0"+temp
                    else if(temp.length==8)
                        temp = temp.subSequence(6, temp.length).toString()
                    res1.append("$temp:")
                    Log.i("Mac res", res1.toString())
                    idx++
                }
                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        return "02:00:00:00:00:00"
    }
}
