/*
 * Performs one GET request with URL-encoded query arguments on a background thread. The response
 * body is stored in the result field, and the registered callback runs afterwards on the main
 * thread. NET.get sets args and the callback before execute. The callback's lambda then reads
 * result, which is why doInBackground assigns the field before it returns.
 */
package hu.dalvivan.logbordtabletuk

import android.os.AsyncTask
import android.util.Log

import hu.dalvivan.vevoi_pda.Common

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class geta : AsyncTask<String, String, String>() {
    /**
     * This stays false until set_call_back runs, so a task executed without a callback just
     * finishes silently.
     */
    var callBackOK: Boolean = false
    var callBack: () -> Unit = {}
    var result: String = ""
    var args : Map<String, String> = LinkedHashMap()

    fun set_call_back(function: () -> Unit) {
        this.callBack = function
        this.callBackOK = true
    }

    override fun onPreExecute()
    {
        super.onPreExecute()
        Log.i("NET","onPreExecute")
    }

    override fun doInBackground(vararg p0: String): String
    {
        // Every pair is prefixed with "&". For example, {"a":"b c"} becomes "&a=b+c&cegkod=<id>",
        // so the query starts with "?&".
        var url_args=""
        for(kvp in args) {
            url_args +="&"+ URLEncoder.encode( kvp.key, "UTF-8") + "=" + URLEncoder.encode(kvp.value, "UTF-8")
        }
        url_args+="&cegkod="+Common.cegID

        // The DEV_mode check comes first, so it wins when both flags are set. If neither is set,
        // the main host is used.
        val url = if(Common.DEV_mode)
            URL("http://dev.service.example/application/vpda/remote_rendeles.php?"+url_args)
        else if(Common.APP3_mode)
            URL("https://secure.service.example/vpda/remote_rendeles.php?"+url_args)
        else
            URL("http://main.service.example/application/vpda/remote_rendeles.php?"+url_args)

        try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"

            println("URL : $url")

            val bufReader = BufferedReader(InputStreamReader(connection.inputStream))
            // The lines are appended without separators, so a multi-line reply becomes one string.
            bufReader.use {
                val response_res = StringBuffer()

                var inputLine = it.readLine()
                while (inputLine != null) {
                    response_res.append(inputLine)
                    inputLine = it.readLine()
                }
                it.close()

                //print result
                Log.i("Response : ", response_res.toString())
                println("Response : $response_res")
                result = response_res.toString()
                return response_res.toString()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // The exception message becomes the result. A null message turns into the text "null",
            // so callers cannot tell an error apart from a reply.
            result = "${e.message}"
            return "${e.message}"
        }

    }

    override fun onPostExecute(result: String)
    {
        super.onPostExecute(result)

        Log.i("NET_Post","Lefutotta a PostEx")
        Log.i("NET_Post",result)

        // The callback takes no arguments. It reads the task's result field rather than this
        // parameter, and the two hold the same string.
        if( callBackOK ) {
            callBack()
        }
    }

}
