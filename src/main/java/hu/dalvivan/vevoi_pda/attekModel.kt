package hu.dalvivan.vevoi_pda

// Az áttekintő lista egy sora
class attekModel(val nev: String, val meny: String, val me: String, val netto: String, val brutto: String)
