/*
 * Sends the values of args as a multipart POST with no progress dialog, stores the reply in result
 * and then runs the callback if one was set. doInBackground picks the endpoint from
 * Common.DEV_mode and Common.APP3_mode and writes it to Common.url, which MultipartUtility opens,
 * so that assignment has to come before construction.
 */
package hu.dalvivan.logbordtabletuk

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import hu.dalvivan.vevoi_pda.Common
import org.json.JSONObject
import java.io.IOException
import java.net.URL

class AsyncMulti_background(c: Context) : AsyncTask<String, String, String>() {
    var result: String = ""
    var args : Map<String, String>  = mutableMapOf<String, String>()

    var callBack = {}
    var callBackOK = false
    fun set_call_back(someFunctions: () -> (Unit)){
        callBack = someFunctions
        callBackOK = true
    }

    override fun onPreExecute() {
        super.onPreExecute()
        Log.i("NET", "onPreExecute")

    }

    override fun doInBackground(vararg params: String): String {
        var post_url = "https://app3.orders.example/vpda/remote_rendeles.php?"

        // Every branch assigns Common.url, and nothing is appended to the query string.
        if (Common.DEV_mode) {
            post_url = "http://dev.orders.example/application/vpda/remote_rendeles.php?"
            Common.url = URL(post_url)
        } else {
            if (Common.APP3_mode) {
                post_url = "https://app3.orders.example/vpda/remote_rendeles.php?"
                Common.url = URL(post_url)
            }
            else {
                post_url = "http://app2.orders.example/application/vpda/remote_rendeles.php?"
                Common.url = URL(post_url)
            }
        }

        // Keys of args are ignored: each value goes out as a repeated json field in map iteration
        // order, and with empty args only cegkod is sent, if it is set.
        var r = try {
            val multipart = MultipartUtility(post_url, "UTF-8")
            if (Common.cegID != "") multipart.addFormField("cegkod", Common.cegID)

            // minden érték "json" mezőként megy el
            for ((k, v) in args) multipart.addFormField("json", v)
            multipart.finish()
        } catch (e: IOException) {
            JSONObject().put("RESPONSE", "NO").put("ERROR", "NETWORK_ERROR").put("ERROR_MSG", "Hálózati hiba: ${e.message}").toString()
        }
        Log.i("NET", "Result:$r")
        // Unlike AsyncMulti, this substituted JSON carries only RESPONSE and MSG, with no ERROR
        // keys.
        if (r == "ERROR 500") r = "{\"RESPONSE\":\"NO\",\"MSG\":\"Szerver oldali hiba 'ERROR:500'\"}"

        result = r

        return r
    }

    override fun onPostExecute(result: String) {  // a doInBackground() futtatása után ő hívódik meg
        super.onPostExecute(result)
        Log.i("NET_Post", "Lefutotta a PostEx")
        Log.i("NET_Post", result)

        // Runs on the UI thread after result is set; without set_call_back nothing follows.
        if (callBackOK) callBack()
    }
}
