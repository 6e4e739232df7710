/*
 * Sends a POST request on a background thread, with the json string as its body and args as URL
 * query parameters, and then collects the response text. Callers set args, json and an optional
 * callback before calling execute. doInBackground stores the response, or the IOException message,
 * in result. onPostExecute logs that result and runs the callback, which must read result itself.
 */
package hu.dalvivan.logbordtabletuk

import android.os.AsyncTask
import android.util.Log
import hu.dalvivan.vevoi_pda.Common
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class posta : AsyncTask<String, String, String>() {
    var result = ""
    /**
     * Written verbatim as the request body, although the Content-Type header declares
     * form-urlencoded data.
     */
    var json = ""
    var args:Map<String,String> = mutableMapOf()
    var callBackOK = false
    var callBack : ()->Unit = {}

    fun set_call_back(CallBackfun : ()->Unit) {
        callBack = CallBackfun
        callBackOK = true
    }


    override fun onPreExecute() {
        super.onPreExecute()
        Log.i("NET", "onPreExecute")

    }

    override fun doInBackground(vararg plain: String?): String {
        var param = ""
        for ((key, value) in args){

            param += "&" + URLEncoder.encode(key,"UTF-8") + "=" + URLEncoder.encode(value,"UTF-8")
        }

        // DEV_mode wins over APP3_mode when both are set.
        val url = if (Common.DEV_mode) {
            URL("http://dev.vendor.example/application/vpda/remote_rendeles.php?" + param)
        }else if (Common.APP3_mode){
            URL("https://app3.vendor.example/vpda/remote_rendeles.php?" + param)
        }else {
            URL("http://app2.vendor.example/application/vpda/remote_rendeles.php?" + param)
        }
        try {
            val httpConn = url.openConnection() as HttpURLConnection
            httpConn.setRequestMethod("POST")
            // Redirects are not followed, so a 3xx response is read as it is instead of going to
            // the new location.
            httpConn.setInstanceFollowRedirects(false)
            httpConn.setDoOutput(true)
            httpConn.setDoInput(true)
            httpConn.setUseCaches(false)
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")

            val output = httpConn.getOutputStream()
            val bufferedOutWriter = BufferedWriter(OutputStreamWriter(output, "UTF-8"))

            bufferedOutWriter.write(json)
            bufferedOutWriter.flush()
            // Closing the writer also closes the request stream; the response is read only after
            // the whole body has been sent.
            bufferedOutWriter.close()

            println("URL : ${httpConn.url}")

            BufferedReader(InputStreamReader(httpConn.getInputStream())).use { reader ->
                val response = StringBuffer()
                var line = reader.readLine()
                // Lines are appended without separators, so a reply with several lines comes back
                // as one joined string.
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
                reader.close()
                Log.i("Response : ", response.toString())
                println("Response : $response")
                result = response.toString()
                httpConn.disconnect()
                return response.toString()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            result = "${e.message}"
            return "${e.message}"
        }

    }


    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        Log.i("NET_Post", "Lefutotta a PostEx")

        Log.i("NET_Post", result)



        if (callBackOK) {
            callBack()
        }


    }

}
