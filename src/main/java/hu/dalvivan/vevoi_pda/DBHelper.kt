package hu.dalvivan.vevoi_pda

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// A megnevezett adatbázis (pl. a szerverről letöltött Offline2), a táblái a fájllal együtt érkeznek.
class DBHelper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, DB_Version) {

    companion object {
        private val DB_Version = 1
    }

    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
