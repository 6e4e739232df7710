/*
 * Downloads a file from one of three server endpoints into the app's temp files directory on a
 * background thread, then notifies the caller. The caller fills args, may register a callback with
 * set_call_back, and then calls execute. doInBackground builds the query string, streams the
 * response to disk, and stores either "OK:<fileName>" or the exception message in result. The
 * callback takes no arguments, so it must read result itself.
 */
package hu.dalvivan.logbordtabletuk

import android.os.AsyncTask
import android.util.Log
import hu.dalvivan.vevoi_pda.Common
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class getfile : AsyncTask<String, String, String>() {
    var result = ""
    /**
     * Each pair is URL-encoded and appended with a leading "&", so {"a": "1 2"} becomes "?&a=1+2".
     */
    var args:Map<String,String> = mutableMapOf()
    /**
     * Guards onPostExecute so that a callback runs only after set_call_back has been called.
     */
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

        try {

            // DEV_mode is checked first, so it wins when both flags are set.
            val url = if (Common.DEV_mode) {
                URL("http://dev.vendor.example/tablet_v2/vpda/remote_rendeles.php?" + param)
            }else if (Common.APP3_mode){
                URL("https://app3.vendor.example/vpda/remote_rendeles.php?" + param)
            }else {
                URL("http://app2.vendor.example/application/vpda/remote_rendeles.php?" + param)
            }

            val httpConn = url.openConnection() as HttpURLConnection

            // Cleared before any header is read, so a failure partway leaves it false; reading the
            // headers opens the connection as a GET.
            Common.db_download_success = false
            File("/data/data/hu.dalvivan.vevoi_pda/files/", "temp").mkdirs()

            val disposition = httpConn.getHeaderField("Content-Disposition")
            val contentType = httpConn.getContentType()
            val contentLength = httpConn.getContentLength()

            // The server reports -1 when it sends no Content-Length; only a known length sets the
            // flag, whatever happens to the body.
            if (contentLength != -1) {
                Common.db_download_success = true
            }

            var fileName = ""
            if (disposition != null) {
                // extracts file name from header field
                val index = disposition.indexOf("filename=")
                if (index > 0) {
                    // Skips "filename=" plus one more character and drops the last character,
                    // which strips the quotes: filename="x/a.db" gives x/a.db, and the next line
                    // then keeps a.db.
                    fileName = disposition.substring(index + 10, disposition.length - 1)

                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length)
                }
            } else {
                // falls back to a default file name
                fileName = "temp.db"
            }
            println("Content-Type = $contentType")
            println("Content-Disposition = $disposition")
            println("Content-Length = $contentLength")
            println("fileName = $fileName")

            // opens input stream from the HTTP connection
            val inputStream = httpConn.getInputStream()
            val saveFilePath = "/data/data/hu.dalvivan.vevoi_pda/files/temp" + File.separator + fileName

            // opens an output stream to save into file
            val outputStream = FileOutputStream(saveFilePath)

            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)

            var bytesRead = inputStream.read(buffer)

            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }
            outputStream.close()
            inputStream.close()
            result = "OK:$fileName"
            return "OK:$fileName"
        } catch (e: Throwable) {
            e.printStackTrace()
            Common.db_download_success = false
            result = "${e.message}"
            return "${e.message}"
        }

    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        if (callBackOK) {
            callBack()
        }

    }

}
