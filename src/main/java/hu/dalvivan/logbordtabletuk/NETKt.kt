@file:JvmName("NETKt")

package hu.dalvivan.logbordtabletuk

import android.util.Log

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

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
