/*
 * Handles the server's reply to a master-data ("torzs") refresh request. It either records that no
 * newer file exists, reports an identification error, or downloads a replacement Offline2 database
 * file. A reply containing "ERROR" is read as JSON and checked in two independent steps; any other
 * reply triggers NET.get_file, whose callback does the copy. On success, today's date goes into
 * system_variables in both the Database helper and the Offline2 DBHelper, into main.dbVal and into
 * the refresh label, and the refresh button is restored. Every UI change goes through the
 * MainActivity given to the constructor.
 */
package hu.dalvivan.vevoi_pda

import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat

import hu.dalvivan.logbordtabletuk.NET

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

/**
 * Implements the function type (String) -> Unit, so an instance can be passed wherever a response
 * callback taking the reply text is expected.
 */
internal class FileDownloadListener(private val main: MainActivity) : (String) -> Unit {
    override fun invoke(result: String) {
        Log.i(
            "getTorzs RESP",
            result
        )
        // Case-sensitive substring search over the whole reply, so "ERROR" appearing anywhere in
        // the text (key or value) selects the JSON branch; otherwise the download path runs.
        if (result.indexOf("ERROR", 0, false) > -1) {
            val respJSON = JSONObject(result)
            // getString from org.json throws JSONException if the "ERROR" key is absent, so the
            // reply must carry that key for either check in this branch to be reached.
            if (respJSON.getString("ERROR") == "NOT_FOUND_NEWER_FILE") {
                // Today's date in yyyy-MM-dd form, taken from the device's default time zone; the
                // same string is written to both databases and shown in the label so they agree.
                val new_date = SimpleDateFormat("yyyy-MM-dd").format(Date()) //Date localtime
                val dbHelper = Database(main)
                val db = dbHelper.writableDatabase
                val values = ContentValues()
                values.put("value", new_date)
                // The WHERE clause is a literal with no bound arguments; if no row has that name,
                // nothing is inserted and the stored date stays unchanged.
                db.update(
                    "system_variables",
                    values,
                    "name = 'torzs_last_refresh_date'",
                    null
                )
                db.close()
                dbHelper.close()
                // The same date is stamped into the Offline2 database so it matches the value
                // written to the Database helper just above.
                val dbHelper_Off2 = DBHelper(main, "Offline2")
                val db_Off2 = dbHelper_Off2.writableDatabase
                val values2 = ContentValues()
                values2.put("value", new_date)
                db_Off2.update(
                    "system_variables",
                    values2,
                    "name = 'torzs_last_refresh_date'",
                    null
                )
                db_Off2.close()
                dbHelper_Off2.close()
                // Keeps the activity's in-memory copy of the last refresh date equal to what was
                // just stored.
                main.dbVal = new_date
                // Returns the refresh button to its enabled green "Frissítés" state; the NOT_FOUND
                // case does this before the dialog appears.
                main.findViewById<Button>(R.id.frissites_button).text = "Frissítés"
                main.findViewById<Button>(R.id.frissites_button).isEnabled = true
                main.findViewById<Button>(R.id.frissites_button)
                    .setBackgroundResource(R.drawable.green_button)
                main.findViewById<TextView>(R.id.frissites_l2).text = new_date

                val dialogBuilder = AlertDialog.Builder(main)
                dialogBuilder.setTitle("Nincs frissebb adatbázis fájl!")
                // Non-cancelable, so the dialog can only be closed with its OK button.
                dialogBuilder.setCancelable(false)
                dialogBuilder.setPositiveButton("OK",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                Toast.makeText(
                                    main,
                                    "Negative/No button clicked.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
                val dialog = dialogBuilder.create()
                dialog.show()
            }

            // This is a separate if, not an else-if, so it is evaluated even after the NOT_FOUND
            // handling above; it compares the ERROR_MSG field, not ERROR.
            if (respJSON.getString("ERROR_MSG") == "Security hiba") {
                val dialogBuilder = AlertDialog.Builder(main)
                dialogBuilder.setTitle("Azonosítási hiba!")
                dialogBuilder.setCancelable(false)
                dialogBuilder.setPositiveButton("OK",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                Toast.makeText(
                                    main,
                                    "Negative/No button clicked.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Unlike the NOT_FOUND case, the button is restored only when the
                                // user confirms the dialog, and no date is written.
                                main.findViewById<Button>(R.id.frissites_button).text = "Frissítés"
                                main.findViewById<Button>(R.id.frissites_button).isEnabled = true
                                main.findViewById<Button>(R.id.frissites_button)
                                    .setBackgroundResource(R.drawable.green_button)
                            }
                        }
                    })
                val dialog = dialogBuilder.create()
                dialog.show()

            }
        } else {
            // Asks for the file, sending the device's Common.macAddress under getTorzsFile and
            // Common.cegID under cegkod; the lambda receives the server's reply text.
            NET.get_file(
                mutableMapOf(
                    "getTorzsFile" to Common.macAddress,
                    "cegkod" to Common.cegID
                )
            ) {
                // Any reply without the substring "OK" (case-sensitive) is treated as a failed
                // request and only shows an error dialog.
                if (it.indexOf("OK", 0, false) == -1) {
                    val dialogBuilder = AlertDialog.Builder(main)
                    dialogBuilder.setTitle("Hiba a lekérdezés létrehozása közben!")
                    dialogBuilder.setCancelable(false)
                    dialogBuilder.setPositiveButton("OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Toast.makeText(
                                        main,
                                        "Negative/No button clicked.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        })
                    val dialog = dialogBuilder.create()
                    dialog.show()
                } else {
                    // The response carries the downloaded temp file name after the colon
                    val fileName = it.split(":")[1]
                    // The file is copied only when Common.db_download_success is set. Otherwise
                    // the "file does not exist" dialog is shown. The name comes from the second
                    // ':'-separated part of the reply, e.g. "OK:abc.db" gives abc.db.
                    if (Common.db_download_success) {
                        try {
                            val filesDir = main.filesDir
                            // The Offline2 database is replaced in place at a fixed absolute path
                            // under the package's data directory, not through a path API.
                            val dbDir = File("/data/data/hu.dalvivan.vevoi_pda/", "databases")
                            val dbFile = File(dbDir, "Offline2")
                            val tempDir = File(filesDir, "temp")
                            val tempFile = File(tempDir, fileName)
                            // Canonicalising resolves ".." and links, so a name like "../x" ends
                            // up outside temp and throws; that is caught below and shown as a
                            // write error. The trailing separator also rejects a name that
                            // resolves to the temp directory itself.
                            if (!tempFile.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                                throw IllegalArgumentException("Invalid file name: $fileName")
                            }
                            // overwrite = true replaces the existing Offline2 file; without it,
                            // copyTo fails when the target already exists.
                            tempFile.copyTo(dbFile, true)
                            // Removes the downloaded temp file once its contents are in the
                            // database location.
                            tempFile.deleteRecursively()
                            val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                            // The Offline2 stamp is written after the copy, so the date lands in
                            // the newly installed file rather than the old one.
                            val dbHelper_Off2 = DBHelper(main, "Offline2")
                            val db_Off2 = dbHelper_Off2.writableDatabase
                            val values2 = ContentValues()
                            values2.put("value", today)
                            db_Off2.update(
                                "system_variables",
                                values2,
                                "name = 'torzs_last_refresh_date'",
                                null
                            )
                            db_Off2.close()
                            dbHelper_Off2.close()
                            // The Database helper is stamped with the same date so both databases
                            // show the same refresh day.
                            val dbHelper = Database(main)
                            val db = dbHelper.writableDatabase
                            val values = ContentValues()
                            values.put("value", today)
                            db.update(
                                "system_variables",
                                values,
                                "name = 'torzs_last_refresh_date'",
                                null
                            )
                            db.close()
                            dbHelper.close()
                            main.dbVal = today
                            main.findViewById<Button>(R.id.frissites_button).text = "Frissítés"
                            main.findViewById<Button>(R.id.frissites_button).isEnabled = true
                            main.findViewById<Button>(R.id.frissites_button)
                                .setBackgroundResource(R.drawable.green_button)
                            main.findViewById<TextView>(R.id.frissites_l2).text = today

                            val dialogBuilder = AlertDialog.Builder(main)
                            dialogBuilder.setTitle("A frissítés befejeződött!")
                            dialogBuilder.setCancelable(false)
                            dialogBuilder.setPositiveButton("OK",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            Toast.makeText(
                                                main,
                                                "Negative/No button clicked.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                            val dialog = dialogBuilder.create()
                            dialog.show()
                            // After success, menu_activate runs only when the refresh layout is
                            // not visible; when it is visible, the user stays on that screen.
                            if (main.findViewById<LinearLayoutCompat>(R.id.frissites_layout).visibility != View.VISIBLE) {
                                main.menu_activate()
                            }
                        } catch (e: Throwable) {
                            // Any Throwable from the path check, copy, delete or database updates
                            // ends here, so a partial run may leave the file copied but not
                            // stamped.
                            e.printStackTrace()
                            val dialogBuilder = AlertDialog.Builder(main)
                            dialogBuilder.setTitle("Hiba az ideiglenes fájl irása közben!")
                            dialogBuilder.setCancelable(false)
                            dialogBuilder.setPositiveButton("OK",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            Toast.makeText(
                                                main,
                                                "Negative/No button clicked.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                            val dialog = dialogBuilder.create()
                            dialog.show()
                            // On failure, menu_activate is called regardless of the refresh
                            // layout's visibility.
                            main.menu_activate()
                        }
                    } else {
                        // Reached when the reply contained "OK" but Common.db_download_success is
                        // not set; nothing on disk or in the databases is changed.
                        val dialogBuilder = AlertDialog.Builder(main)
                        dialogBuilder.setTitle("Nem létező fájl!!")
                        dialogBuilder.setMessage("A szerveren nem létezik ehhez az egységhez adatbázis fájl!")
                        dialogBuilder.setCancelable(false)
                        dialogBuilder.setPositiveButton("OK",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        Toast.makeText(
                                            main,
                                            "Negative/No button clicked.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                        val dialog = dialogBuilder.create()
                        dialog.show()
                        // As in the failure case, the menu is activated without checking the
                        // refresh layout.
                        main.menu_activate()
                    }
                }
            }


        }
    }
}
