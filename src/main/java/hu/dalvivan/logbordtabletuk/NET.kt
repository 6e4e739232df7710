package hu.dalvivan.logbordtabletuk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

class NET {

    companion object {

        fun httpRequest(c: Context, args: Map<String, String>, posts: Map<String, String>, function: (String) -> Unit) {
            val req = AsyncMulti(c)
            req.args = args
            req.posts = posts
            Log.i("HTTP_reqest", req.result)
            req.set_call_back({ function(req.result) })
            req.execute()
        }

        fun httpRequest_background(c: Context, args: Map<String, String>, function: (String) -> Unit) {
            val req = AsyncMulti_background(c)
            req.args = args
            Log.i("HTTP_reqest", req.result)
            req.set_call_back({ function(req.result) })
            req.execute()
        }

        fun isConnectingToInternet(context: Context): Boolean {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivity.allNetworkInfo
            if (info != null)
                for (state in info)
                    if (state.state == NetworkInfo.State.CONNECTED)
                        return true
            return false
        }

        fun get( args: Map<String, String> , function: (String) -> Unit )
        {
            val req = geta()
            req.args = args
            req.set_call_back( function = { function( req.result ) } )
            req.execute()
        }

        fun get_file( args: Map<String, String> , function: (String) -> Unit )
        {
            val req = getfile()
            req.args = args
            req.set_call_back( { function( req.result ) } )
            req.execute()
        }

        fun post( args: Map<String, String> , json : String, function: (String) -> Unit )
        {
            val req = posta()
            req.args = args
            req.json = json
            req.set_call_back( { function( req.result ) } )
            req.execute()
        }

    }
}
