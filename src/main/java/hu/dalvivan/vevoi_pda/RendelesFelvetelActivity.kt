/*
 * An order-entry screen that looks up a product by the code in rend_vonalkod in the local
 * "Offline2" database, shows its name, prices and stock, and writes the typed quantity into the
 * REND table. Control goes from the Done/Enter listeners or the scan callback into load(), which
 * fills the fields from an EAN–CIK join. The quantity field's Enter key then calls
 * rendelesFeladas(), which inserts or updates the REND row for that code. The two methods share
 * the vonalkod, menny and current* fields, so load() must succeed before rendelesFeladas() has
 * prices to use.
 */
package hu.dalvivan.vevoi_pda

import android.annotation.SuppressLint
import android.content.ContentValues
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.roundToInt

class RendelesFelvetelActivity : AppCompatActivity() {



	/**
	 * Code of the product being handled; set before each load() and used as the REND key by
	 * rendelesFeladas().
	 */
	var vonalkod = ""
	/**
	 * Prices from the last successful load(); a failed lookup leaves them as they were, but the
	 * empty-price check on the quantity field blocks a save in that case.
	 */
	var currentNetto = 0.0
	var currentBrutto = 0.0
	var currentEngNetto = 0.0
	var currentEngBrutto = 0.0
	/**
	 * Quantity parsed from rend_mennyiseg_edit just before rendelesFeladas() runs.
	 */
	var menny = 0.0

	override fun onCreate(savedInstanceState: Bundle?) {
		val context = this
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_rendeles_felvetel)
		// The soft keyboard is suppressed on both inputs, so entry comes from hardware keys or the
		// scan callback.
		findViewById<EditText>(R.id.rend_mennyiseg_edit).showSoftInputOnFocus = false
		findViewById<EditText>(R.id.rend_vonalkod).showSoftInputOnFocus = false
		val dbHelper = DBHelper(this, "Offline2")
		val database = dbHelper.readableDatabase
		// count(CMV_vkod) returns a single row, so the loop sets rend_tetel_edit once with the
		// number of REND rows that have a non-null code.
		var cursor = database.rawQuery("select count(CMV_vkod) as cnt from REND", null)
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					val tetelszam = cursor
							.getString(cursor.getColumnIndex("cnt"))
					val tetel = findViewById<TextView>(R.id.rend_tetel_edit)
					tetel.text = tetelszam
				} while (cursor.moveToNext())
			}
		}
		cursor?.close();
		database.close()
		dbHelper.close()

		// Handles the IME Done action; unlike the key listener below, it does not check for an
		// empty field before calling load().
		findViewById<EditText>(R.id.rend_vonalkod).setOnEditorActionListener(object : TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					vonalkod = findViewById<EditText>(R.id.rend_vonalkod).text.toString()

					load()
					return true
				}else {
					return false
				}
			}
		});
		// Only ACTION_DOWN of Enter runs the lookup, so one press triggers one load() while the
		// key-up is passed on.
		findViewById<EditText>(R.id.rend_vonalkod).setOnKeyListener(object : View.OnKeyListener {
			override fun onKey( v:View,  keyCode:Int,  event:KeyEvent):Boolean {
				// If the event is a key-down event on the "enter" button
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					if(event.getAction() == KeyEvent.ACTION_DOWN) {

						vonalkod = findViewById<EditText>(R.id.rend_vonalkod).text.toString()

						// An empty code shows a toast and still consumes the key.
						if(vonalkod.length == 0){
							Toast.makeText(
									context,
									"Nem adott meg Vonalkódot!",
									Toast.LENGTH_LONG
							).show()

							return true
						}else{
							load()
						}

						return true
					}else{
						return false
					}

				} else {
					return false
				}
			}
		});
		findViewById<EditText>(R.id.rend_mennyiseg_edit).setOnKeyListener(object : View.OnKeyListener {
			override fun onKey( v:View,  keyCode:Int,  event:KeyEvent):Boolean {
				// If the event is a key-down event on the "enter" button
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {

						val mennyiseg = findViewById<EditText>(R.id.rend_mennyiseg_edit).text.toString()
						val ar = findViewById<TextView>(R.id.rend_egyseg_ar_edit).text.toString()

						// An empty unit-price field means no product is loaded, because load()
						// clears it on failure and rendelesFeladas() clears it after a save; the
						// quantity is cleared and nothing is saved.
						if(ar == ""){
							Toast.makeText(
									context,
									"Nincs kiválasztva termék!",
									Toast.LENGTH_LONG
							).show()
							findViewById<EditText>(R.id.rend_mennyiseg_edit).setText("")
							return true
						}else{
							if(mennyiseg.length == 0){
								Toast.makeText(
										context,
										"Nem adott meg mennyiséget!",
										Toast.LENGTH_LONG
								).show()

								return true
							}else{


								var isMenny = true
								try{
									menny = mennyiseg.toDouble()
								}catch (e: NumberFormatException){
									isMenny = false
								}

								if(isMenny){

									rendelesFeladas()

								}else{
									Toast.makeText(
											context,
											"A beírt mennyiség tartalmaz nem szám karaktert!",
											Toast.LENGTH_LONG
									).show()
								}

								return true
							}
						}


					}else{
						return false
					}

				} else {
					return false
				}
			}
		});
		// When the quantity field gains focus with no product loaded, focus is sent back to the
		// code field.
		findViewById<EditText>(R.id.rend_mennyiseg_edit).setOnFocusChangeListener(object : View.OnFocusChangeListener {
			override fun onFocusChange(v: View?, hasFocus: Boolean) {
				if (!hasFocus) {
				} else {
					val ar = findViewById<TextView>(R.id.rend_egyseg_ar_edit).text.toString()

					if(ar == ""){
						findViewById<EditText>(R.id.rend_vonalkod).requestFocus()
					}
				}
			}
		});
	}

	/**
	 * The callback is set on every resume so that scanned codes reach this screen's searchByVk.
	 */
	override fun onResume() {
		super.onResume()
		Common.setScanCallback { vk -> searchByVk(vk) }
	}

	/**
	 * Puts the delivered code into the field, moves the cursor to its end and runs the lookup.
	 */
	private fun searchByVk(vk: String) {
		vonalkod = vk
		findViewById<EditText>(R.id.rend_vonalkod).setText("")
		findViewById<EditText>(R.id.rend_vonalkod).setText(vonalkod)
		findViewById<EditText>(R.id.rend_vonalkod).setSelection(vonalkod.length)
		load()
	}

	/**
	 * Looks up vonalkod in EAN joined to CIK and shows the name, logistics text, AKTAR and KC
	 * price pairs, VITER_v percentage and stock. If no row matches, the fields go back to
	 * placeholders and a toast is shown. Otherwise any quantity already stored in REND for the
	 * code is put in the quantity field, which then takes focus.
	 */
	@SuppressLint("DefaultLocale")
	fun load(){
		val dbHelper = DBHelper(this, "Offline2")
		val database = dbHelper.readableDatabase
		var cursor = database.rawQuery("select cik.*, ean.CMV_szorzo as szorzo from EAN as ean inner join CIK as cik on(ean.CIK_id = cik.CIK_id) where ean.CMV_vkod = ?", arrayOf(vonalkod))
		var sikertelen = true
		if (cursor != null) {
			// If several EAN rows match, each pass overwrites the fields, so the last row's values
			// are shown.
			if (cursor.moveToFirst()) {
				do {
					val szorzo = cursor
							.getDouble(cursor.getColumnIndex("szorzo"))

					val logisztika = findViewById<TextView>(R.id.rend_log_text)
					logisztika.text = cursor
							.getString(cursor.getColumnIndex("LA_kar")) + " " + cursor
							.getString(cursor.getColumnIndex("ME_rnev")) +  " / karton"

					val nev = findViewById<TextView>(R.id.rend_termek_nev_edit)
					nev.text = cursor
							.getString(cursor.getColumnIndex("CIK_rnev"))

					currentNetto = cursor
							.getString(cursor.getColumnIndex("AKTAR_n")).toDouble()

					currentBrutto = cursor
							.getString(cursor.getColumnIndex("AKTAR_b")).toDouble()

					val ar = findViewById<TextView>(R.id.rend_egyseg_ar_edit)
					ar.text = cursor
							.getString(cursor.getColumnIndex("AKTAR_n")) + "/" + cursor
							.getString(cursor.getColumnIndex("AKTAR_b"))

					currentEngNetto = cursor
							.getString(cursor.getColumnIndex("KC_nar")).toDouble()

					currentEngBrutto = cursor
							.getString(cursor.getColumnIndex("KC_bar")).toDouble()

					val engar = findViewById<TextView>(R.id.rend_eng_ar_edit)
					engar.text = cursor
							.getString(cursor.getColumnIndex("KC_nar")) + "/" + cursor
							.getString(cursor.getColumnIndex("KC_bar"))

					val vissz = findViewById<TextView>(R.id.rend_vissza_edit)
					vissz.text = cursor
							.getString(cursor.getColumnIndex("VITER_v")) + "%"

					val keszlet = findViewById<TextView>(R.id.rend_keszlet_edit)
					keszlet.text = cursor
							.getString(cursor.getColumnIndex("KESZ_m")) + " " + cursor
							.getString(cursor.getColumnIndex("ME_rnev"))

					sikertelen = false
				} while (cursor.moveToNext())
			}
		}

		cursor?.close();
		dbHelper.close();
		// No match: labels get their placeholder texts and the price field is emptied, which is
		// what the quantity listeners test for.
		if(sikertelen){
			val logisztika = findViewById<TextView>(R.id.rend_log_text)
			logisztika.text = "Termék logisztika"
			val nev = findViewById<TextView>(R.id.rend_termek_nev_edit)
			nev.text = "Termék megnevezés"
			val ar = findViewById<TextView>(R.id.rend_egyseg_ar_edit)
			ar.text = ""
			val engar = findViewById<TextView>(R.id.rend_eng_ar_edit)
			engar.text = ""
			val vissz = findViewById<TextView>(R.id.rend_vissza_edit)
			vissz.text = ""
			val keszlet = findViewById<TextView>(R.id.rend_keszlet_edit)
			keszlet.text = ""
			findViewById<EditText>(R.id.rend_mennyiseg_edit).setText("")
			Toast.makeText(
					this,
					"Az azonosítás sikertelen",
					Toast.LENGTH_LONG
			).show()
		}else{
			val dbHelper = DBHelper(this, "Offline2")
			val database = dbHelper.readableDatabase
			// prefill the quantity already ordered for this barcode
			var cursor = database.rawQuery("select * from REND as rend where CMV_vkod = ?", arrayOf(vonalkod))
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// MENY is written by rendelesFeladas with the default locale, which may
						// use a comma, so the comma is replaced before parsing; the value is
						// rounded, e.g. "2,6000" becomes 2.6 and shows as "3".
						val menny = cursor
								.getString(cursor.getColumnIndex("MENY")).replace(",", ".").toDouble().roundToInt().toString()
						findViewById<EditText>(R.id.rend_mennyiseg_edit).setText(menny)
						findViewById<EditText>(R.id.rend_mennyiseg_edit).setSelection(menny.length)
					} while (cursor.moveToNext())
				}
			}
			cursor?.close();
			dbHelper.close();
			findViewById<EditText>(R.id.rend_mennyiseg_edit).requestFocus()
		}
	}

	/**
	 * Saves menny for vonalkod into REND: a count query picks insert or update, and the totals
	 * come from the prices kept by load(). On success the form is cleared, the saved product's
	 * name goes to rend_utolso_edit and the item count is refreshed. Focus then returns to the
	 * code field.
	 */
	@SuppressLint("DefaultLocale")
	fun rendelesFeladas(){
		val dbHelper = DBHelper(this, "Offline2")
		val database = dbHelper.readableDatabase
		// COUNT returns exactly one row, so the body below runs once per save.
		var cursor = database.rawQuery("select COUNT(CMV_vkod) as cnt FROM REND as rend where CMV_vkod = ?", arrayOf(vonalkod))
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					val vonalkodDarab = cursor
							.getString(cursor.getColumnIndex("cnt"))

					var netto = 0.0
					var brutto = 0.0
					// the discounted price is used when one is set
					if(currentEngNetto > 0){
						brutto = menny * currentEngBrutto
						netto = menny * currentEngNetto
					}else{
						netto = menny * currentNetto
						brutto = menny * currentBrutto
					}

					val dbHelper = DBHelper(this, "Offline2")
					val database = dbHelper.writableDatabase

					val cv = ContentValues()
					// Values are stored as text with four decimals in the default locale, e.g. 2.5
					// becomes "2.5000" or "2,5000"; load() reads both forms.
					cv.put("MENY", String.format("%.4f", menny))
					cv.put("netto", String.format("%.4f", netto))
					cv.put("brutto", String.format("%.4f", brutto))


					// вставляем запись и получаем ее ID
					var rowID = -1
					// A count of "0" creates a row that includes CMV_vkod; otherwise every row
					// with that code gets the new values and keeps its code.
					if(vonalkodDarab == "0"){

						cv.put("CMV_vkod", vonalkod)

						// insert returns -1 on failure and update returns the number of changed
						// rows, so both results go through the same -1 check.
						rowID = database.insert("REND",null, cv).toInt()

					}else{
						rowID = database.update("REND",cv,"CMV_vkod = ?", arrayOf(vonalkod))
					}

					// закрываем подключение к БД
					database.close()
					dbHelper.close()
					if(rowID != -1){
						Toast.makeText(
								this,
								"Sikeres mentés!",
								Toast.LENGTH_SHORT
						).show()
						// The name is copied before the name field is reset below.
						val utolso = findViewById<TextView>(R.id.rend_utolso_edit)
						utolso.text = findViewById<TextView>(R.id.rend_termek_nev_edit).text.toString()
						val logisztika = findViewById<TextView>(R.id.rend_log_text)
						logisztika.text = "Termék logisztika"
						val nev = findViewById<TextView>(R.id.rend_termek_nev_edit)
						nev.text = "Termék megnevezés"
						val ar = findViewById<TextView>(R.id.rend_egyseg_ar_edit)
						ar.text = ""
						val engar = findViewById<TextView>(R.id.rend_eng_ar_edit)
						engar.text = ""
						val vissz = findViewById<TextView>(R.id.rend_vissza_edit)
						vissz.text = ""
						val keszlet = findViewById<TextView>(R.id.rend_keszlet_edit)
						keszlet.text = ""
						findViewById<EditText>(R.id.rend_mennyiseg_edit).setText("")
						val dbHelper = DBHelper(this, "Offline2")
						val database = dbHelper.readableDatabase
						// Refreshes the item count the same way onCreate does, so a new insert
						// raises the shown number by one.
						var cursor = database.rawQuery("select count(CMV_vkod) as cnt from REND", null)
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									val tetelszam = cursor
											.getString(cursor.getColumnIndex("cnt"))
									val tetel = findViewById<TextView>(R.id.rend_tetel_edit)
									tetel.text = tetelszam
								} while (cursor.moveToNext())
							}
						}
						cursor?.close();
						database.close()
						dbHelper.close()


					}else{
						Toast.makeText(
								this,
								"Az adatok rögzítése közben ismeretlen hiba lépett fel! (DB U/I)",
								Toast.LENGTH_LONG
						).show()
					}
				} while (cursor.moveToNext())
			}
		}

		cursor?.close();
		dbHelper.close();
		// Runs whether or not the save succeeded: the code field is made focusable, focused and
		// cleared for the next item.
		findViewById<EditText>(R.id.rend_vonalkod).isFocusable = true
		findViewById<EditText>(R.id.rend_vonalkod).requestFocus()
		findViewById<EditText>(R.id.rend_vonalkod).setText("")
	}
}
