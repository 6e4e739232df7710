/*
 * Keeps app-wide mutable settings in a companion object, so every caller shares one copy without
 * creating an instance. It also holds a replaceable scan handler and converts between dp and px
 * using the system display density.
 */
package hu.dalvivan.vevoi_pda

import android.content.res.Resources
import java.net.URL
import org.json.JSONArray

class Common {
    companion object {

        var DEV_mode = false                     // Amikor Dev módban fut a program, bizonyos dolgok megváltoznak.
        var attek_height = 0
        var attek_width = 0
        var data_base_exist = false             // Ez jelzi, hogy létezik-e az offline adatbázis
        var APP3_mode = true
        var cegID = ""




        var macAddress = ""

        var db_download_success = true
        var API_Url = ""
        var url = URL("http://dev.example/tablet_v2/index.php")

        /**
         * Defaults to a no-op, so a scan that arrives before setScanCallback is ignored; each set
         * replaces the previous handler.
         */
        var onScanCallback: ((String) -> Unit) = {}
        var utolso_rend = ""
        var spinner_pars = JSONArray()

        //ScanCallback frissítés
        fun setScanCallback(handler: ((String) -> Unit)) {
            onScanCallback = handler
        }
        /**
         * Truncates toward zero, e.g. 10 at density 2.75 gives 27.5, stored as 27.
         */
        fun toPx(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).toInt()
        /**
         * Also truncates, so it is not an exact inverse: 27 at density 2.75 gives 9, not 10.
         */
        fun toDp(value: Int): Int = (value / Resources.getSystem().displayMetrics.density).toInt()

    }
}
