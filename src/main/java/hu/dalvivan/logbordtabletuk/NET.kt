/*
 * Wraps HTTP work for the app so that callers pass a map of arguments and get the response text
 * back through a callback. Each companion helper creates an AsyncTask-style request object, copies
 * the arguments onto it, and registers a callback that forwards that object's result field. It
 * then calls execute. The fields must be set before execute, because the task reads them while it
 * runs. Alongside these sit a network-connectivity check, a stream-to-string reader and a blocking
 * byte download, which SendHttpRequestTask runs on a worker thread.
 */
package hu.dalvivan.logbordtabletuk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class NET {

    companion object {

        /**
         * The lambda captures req and reads req.result only when the task calls it back, not when
         * it is registered here.
         */
        fun httpRequest(c: Context, args: Map<String, String>, posts: Map<String, String>, function: (String) -> Unit) {
            val req = AsyncMulti(c)
            req.args = args
            req.posts = posts
            Log.i("HTTP_reqest", req.result)
            req.set_call_back({ function(req.result) })
            req.execute()
        }

        /**
         * Follows the same flow as httpRequest with a different task class and no post fields.
         */
        fun httpRequest_background(c: Context, args: Map<String, String>, function: (String) -> Unit) {
            val req = AsyncMulti_background(c)
            req.args = args
            Log.i("HTTP_reqest", req.result)
            req.set_call_back({ function(req.result) })
            req.execute()
        }

        /**
         * Returns true at the first network reported as CONNECTED. A null array, or no connected
         * entry, gives false.
         */
        fun isConnectingToInternet(context: Context): Boolean {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivity.allNetworkInfo
            if (info != null)
                for (state in info)
                    if (state.state == NetworkInfo.State.CONNECTED)
                        return true
            return false
        }

        /**
         * geta fills result in doInBackground before onPostExecute fires the callback, so function
         * receives the server response or the exception message.
         */
        fun get( args: Map<String, String> , function: (String) -> Unit )
        {
            val req = geta()
            req.args = args
            req.set_call_back( function = { function( req.result ) } )
            req.execute()
        }

        /**
         * Follows the same pattern as get with the getfile task.
         */
        fun get_file( args: Map<String, String> , function: (String) -> Unit )
        {
            val req = getfile()
            req.args = args
            req.set_call_back( { function( req.result ) } )
            req.execute()
        }

        /**
         * The json string is carried on the task alongside the query arguments.
         */
        fun post( args: Map<String, String> , json : String, function: (String) -> Unit )
        {
            val req = posta()
            req.args = args
            req.json = json
            req.set_call_back( { function( req.result ) } )
            req.execute()
        }

    }
}

/**
 * Lines are joined with their line breaks dropped, so "a\nb" comes back as "ab". On a read error
 * it logs the error and returns what was read up to that point.
 */
fun ConvertToString(inStream: InputStream):String
{
    val reader: BufferedReader
    var str: String? = ""
    var line: String? = ""
    try {
        reader = BufferedReader(InputStreamReader(inStream))
        do {
            line = reader.readLine()
            if (line != null) str += line.toString()
        } while (line != null)
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("NET", "Error in ConvertToString $e")
    }

    return str!!
}

    /**
     * This call blocks, so it must run off the main thread. It sends "name=<filename>" as the
     * request body and copies the reply in 1024-byte chunks. Any Throwable yields null, which
     * callers treat as a failed download.
     */
    fun downloadFile(url: String, filename: String): ByteArray? {
        val outputStream = ByteArrayOutputStream()
        try
        {
            System.out.println("URL [" + url + "] - Name [" + filename + "]" )
            val uc = URL(url).openConnection() as HttpURLConnection
            uc.requestMethod = "GET"
            uc.doInput = true
            uc.doOutput = true
            uc.connect()
            val wr = uc.outputStream
            wr.write(("name=" + filename).toByteArray())
            val input = uc.inputStream
            val buffer = ByteArray(1024)
            var n = input.read(buffer)
            while (n != -1) {
                outputStream.write(buffer, 0, n)
                n = input.read(buffer)
            }
            uc.disconnect()
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
            return null
        }
        return outputStream.toByteArray()
    }
