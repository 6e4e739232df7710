/*
 * Downloads bytes in the background through downloadFile. It expects params[0] as the URL and
 * params[1] as the file name. Back on the main thread, it writes the bytes into ceg_id.txt inside
 * a ceg directory.
 */
package hu.dalvivan.logbordtabletuk

import android.graphics.BitmapFactory
import android.os.AsyncTask

import java.io.File
import java.io.FileOutputStream

class SendHttpRequestTask : AsyncTask<String, Void, ByteArray?>() {

    override fun doInBackground(vararg params: String): ByteArray? {
        return downloadFile(params[0], params[1])
    }

    override fun onPostExecute(result: ByteArray?) {
        // A null result means downloadFile failed, so nothing is written.
        if (result == null) return
        BitmapFactory.decodeByteArray(result, 0, result.size)
        val rootPath = File("/data/data/hu.dalvivan.vevoi_pda/files")
        val cegDir = File(rootPath, "ceg")
        // mkdirs creates any missing parent directories. FileOutputStream then overwrites an
        // existing file.
        cegDir.mkdirs()
        val cegIdFile = File(cegDir, "ceg_id.txt")
        FileOutputStream(cegIdFile).use { out -> out.write(result) }
    }
}
