package hu.dalvivan.logbordtabletuk

import android.util.Log
import hu.dalvivan.vevoi_pda.Common
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URLConnection

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
class MultipartUtility
/**
 * This constructor initializes a new HTTP POST request with content type
 * is set to multipart/form-data. The connection is opened to Common.url;
 * requestURL is not used.
 * @param requestURL
 * @param charset
 * @throws IOException
 */
    (requestURL: String, private val charset: String) {
    private val httpConn: HttpURLConnection
    private val outputStream: OutputStream
    private val writer: PrintWriter
    private val boundary: String

    /**
     * Adds a form field to the request
     * @param name  field name
     * @param value field value
     */
    fun addFormField(name: String, value: String) {
        writer.append("--" + boundary).append(LINE_FEED)
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED)
        writer.append("Content-Type: text/plain; charset=" + charset)
                .append(LINE_FEED)
        writer.append(LINE_FEED)
        writer.append(value).append(LINE_FEED)
        // append() on this PrintWriter does not autoflush, so each part is pushed to the stream
        // explicitly.
        writer.flush()
    }

    /**
     * Adds a upload file section to the request
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    @Throws(IOException::class)
    fun addFilePart(fieldName: String, uploadFile: File) {
        val fileName = uploadFile.name
        writer.append("--" + boundary).append(LINE_FEED)
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\""
        )
                .append(LINE_FEED)
        writer.append(
                "Content-Type: " + URLConnection.guessContentTypeFromName(fileName)
        )
                .append(LINE_FEED)
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED)
        writer.append(LINE_FEED)
        // Flushing here is required because the file bytes go straight to outputStream. Without
        // it, header text still buffered in writer would land after the file data.
        writer.flush()

        val inputStream = FileInputStream(uploadFile)
        val buffer = ByteArray(4096)
        var bytesRead: Int
        bytesRead = inputStream.read(buffer)
        while (bytesRead != -1) {
            outputStream.write(buffer, 0, bytesRead)
            bytesRead = inputStream.read(buffer)
        }
        outputStream.flush()
        inputStream.close()

        // The CRLF ends the file part before the next boundary.
        writer.append(LINE_FEED)
        writer.flush()
    }

    /**
     * Adds a header field to the request.
     * @param name  - name of the header field
     * @param value - value of the header field
     */
    fun addHeaderField(name: String, value: String) {
        // The line is written into the body stream at its current position, not set as a request
        // property.
        writer.append(name + ": " + value).append(LINE_FEED)
        writer.flush()
    }

    /**
     * Completes the request and receives response from the server.
     * @return the response body as a String if the server returned status OK,
     * "ERROR 500" on status 500, otherwise an exception is thrown.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun finish(): String {
        // The trailing "--" marks the final delimiter. No parts may be added after this.
        writer.append("--" + boundary + "--").append(LINE_FEED)
        // Closing the writer also closes outputStream, which completes the request body.
        writer.close()

        httpConn.connectTimeout = 1000
        // Reading responseCode sends the request and blocks until the server answers.
        val CODE = httpConn.responseCode
        var response = ""
        if (CODE == HttpURLConnection.HTTP_OK) {
            BufferedReader(InputStreamReader(httpConn.inputStream)).use {
                response = it.readText()
                it.close()
            }
            httpConn.disconnect()
        }
        else if (CODE == HttpURLConnection.HTTP_INTERNAL_ERROR){
            Log.i("NET_finish", "Szerver oldali hiba. Nincs válasz! (ált. PHP hiba)")
            response = "ERROR 500"
            httpConn.disconnect()
        }
        else throw IOException("Server returned non-OK status: $CODE")
        return response
    }

    companion object {
        private var LINE_FEED = "\r\n"
    }

    init {
        // The boundary has the form "===<millis>===", for example "===123===".
        boundary = "===" + System.currentTimeMillis() + "==="
        this.httpConn = Common.url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "POST"
        httpConn.useCaches = false
        httpConn.doOutput = true
        httpConn.doInput = true
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Fetching outputStream connects, so every request property must be set before this line.
        outputStream = httpConn.outputStream
        // The charset here must match the charset declared in each text part's Content-Type.
        writer = PrintWriter(OutputStreamWriter(outputStream, charset), true)
    }
}
