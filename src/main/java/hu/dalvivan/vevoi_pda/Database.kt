/*
 * Opens the SQLite database named Offline at schema version 2. On first creation it builds a
 * name/value table and seeds it with one row.
 */
package hu.dalvivan.vevoi_pda

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Database(context: Context) : SQLiteOpenHelper(context, DB_Name, null, DB_Version) {

    companion object {
        private val DB_Name = "Offline"
        private val DB_Version = 2
    }

    /**
     * Runs only when the database file does not yet exist, so the seed row is inserted once per
     * install.
     */
    override fun onCreate(db: SQLiteDatabase?) {

        db?.execSQL("CREATE TABLE system_variables ( " +
                "   name TEXT NOT NULL, " +
                "    value TEXT NOT NULL" +
                ")"
        )

        val contentValues = ContentValues()
        contentValues.put("name", "torzs_last_refresh_date")
        contentValues.put("value", "111111")

        db?.insert("system_variables",null,contentValues)



    }

    /**
     * Left empty, so opening an older version only bumps the version number and keeps the existing
     * schema and rows unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
