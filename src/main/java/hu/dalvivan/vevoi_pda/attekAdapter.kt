/*
 * Builds the rows of an order overview list from attekModel items, filling five text columns per
 * row and sizing each column from Common.attek_width.
 */
package hu.dalvivan.vevoi_pda

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class attekAdapter(context:Context,items:List<attekModel>):BaseAdapter(){
    val items = items
    private val mContext: Context = context
    override fun getCount(): Int {
        return items.size
    }

    /**
     * Always returns an empty string, so callers read the data from items[position] instead.
     */
    override fun getItem(p0: Int): Any {
        return ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        // inflate the layout for each list row
        val layoutInflater : LayoutInflater = LayoutInflater.from(mContext)
        // Inflated against the parent without attaching it, so the list adds the row itself while
        // the child views still receive layout params that the width code below changes.
        val row_main = layoutInflater.inflate(R.layout.attek_item, viewGroup, false)
        //id ráállítás
        val nev_view = row_main.findViewById<TextView>(R.id.attek_item_nev)
        val meny_view = row_main.findViewById<TextView>(R.id.attek_item_meny)
        val me_view = row_main.findViewById<TextView>(R.id.attek_item_me)
        val netto_view = row_main.findViewById<TextView>(R.id.attek_item_netto)
        val brutto_view = row_main.findViewById<TextView>(R.id.attek_item_brutto)
        //Szövegek feltöltése
        nev_view.text = items[position].nev
        meny_view.text = items[position].meny
        me_view.text = items[position].me
        netto_view.text = items[position].netto
        brutto_view.text = items[position].brutto
        //Méretek allítása
        nev_view.layoutParams.width = Common.toDp(Common.attek_width * 8)
        meny_view.layoutParams.width = Common.toDp(Common.attek_width * 2)
        me_view.layoutParams.width = Common.toDp(Common.attek_width * 2)
        netto_view.layoutParams.width = Common.toDp(Common.attek_width * 4)
        brutto_view.layoutParams.width = Common.toDp(Common.attek_width * 4)



        return row_main
    }

}
