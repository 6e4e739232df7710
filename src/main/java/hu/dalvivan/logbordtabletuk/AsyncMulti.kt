/*
 * Runs one multipart POST to the order endpoint off the UI thread, with a blocking spinner dialog
 * shown meanwhile. onPreExecute shows the dialog. doInBackground builds the URL from the mode
 * flags and args, sends posts as form fields and stores the reply in result. onPostExecute then
 * dismisses the dialog and runs the callback, so callers set args, posts and the callback before
 * execute.
 */
package hu.dalvivan.logbordtabletuk

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import hu.dalvivan.vevoi_pda.Common
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

class AsyncMulti(c: Context) : AsyncTask<String, String, String>() {
    val p : ProgressDialog
    var result: String = ""
    /**
     * Sent only as URL query parameters, never in the request body.
     */
    var args : Map<String, String>  = mutableMapOf<String, String>()
    var posts : Map<String, String>  = mutableMapOf<String, String>()

    var callBack = {}
    var callBackOK = false
    /**
     * The callback runs only when set through here, since assigning callBack directly leaves
     * callBackOK false.
     */
    fun set_call_back(someFunctions: () -> (Unit)){
        callBack = someFunctions
        callBackOK = true
    }

    init {
        p = ProgressDialog(c)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        Log.i("NET", "onPreExecute")

        p.setMessage("Kapcsolódás a kiszolgálóhoz...")
        p.setIndeterminate(false)
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // Not cancelable, so the dialog stays until onPostExecute dismisses it.
        p.setCancelable(false)
        p.show()
    }

    override fun doInBackground(vararg params: String): String {
        var post_url = "http://app2.orders.example/application/vpda/remote_rendeles.php?"
        if (Common.DEV_mode) {
            post_url = "http://dev.orders.example/tablet_v2/vpda/remote_rendeles.php?"
        } else {
            if (Common.APP3_mode) post_url = "https://app3.orders.example/vpda/remote_rendeles.php?"
        }

        // args kerülnek a query stringbe
        var beParam = true
        // beParam skips the separator before the first pair because the base URL already ends with
        // '?'; e.g. a=1 and b=x y give ?a=1&b=x+y.
        for ((k, v) in args) {
            if (!beParam) post_url += "&"
            post_url += URLEncoder.encode(k, "UTF-8") + '=' + URLEncoder.encode(v, "UTF-8")
            beParam = false
        }

        // Must be set before MultipartUtility is built, because its constructor opens Common.url
        // rather than its requestURL argument.
        Common.url = URL(post_url)
        Log.i("post_url", post_url)

        var r = try {
            val multipart = MultipartUtility(post_url, "UTF-8")
            if (Common.cegID != "") multipart.addFormField("cegkod", Common.cegID)

            for ((k, v) in posts) {
                multipart.addFormField(k, v)
            }
            multipart.finish()
        } catch (e: IOException) {
            JSONObject().put("RESPONSE", "NO").put("ERROR", "NETWORK_ERROR").put("ERROR_MSG", "Hálózati hiba: ${e.message}").toString()
        }
        Log.i("NET", "Result:$r")
        // finish reports status 500 with this plain marker, and it is replaced by the same JSON
        // shape used for other failures.
        if (r == "ERROR 500") r = "{\"RESPONSE\":\"NO\",\"MSG\":\"Szerver oldali hiba 'ERROR:500'\",\"ERROR\":\"ERROR 500\",\"ERROR_MSG\":\"Szerver oldali hiba 'ERROR:500'\"}"

        // Kept in the field so the callback, which takes no argument, can read the reply.
        result = r

        return r
    }

    override fun onPostExecute(result: String) {  // a doInBackground() futtatása után ő hívódik meg
        super.onPostExecute(result)
        Log.i("NET_Post", "Lefutotta a PostEx")
        Log.i("NET_Post", result)

        p.dismiss()
        if (callBackOK) callBack()
    }
}
