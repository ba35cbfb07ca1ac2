/*
 * Sends a vote for one motto option as a POST and reduces the JSON reply to a pair of its success
 * flag and message. The motoId goes into the URL path and the option into a request parameter; a
 * reply that is not an object holding both fields becomes a ParseError for the error listener.
 */
package app.api

import app.config.ServerConfig
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class VoteRequest(motoId: Int, option: Int, listener: com.android.volley.Response.Listener<Pair<Boolean, String>>, errorListener: com.android.volley.Response.ErrorListener) : AppRequest<Pair<Boolean, String>>(com.android.volley.Request.Method.POST, buildVoteUrl(motoId), listener, errorListener) {

    init {
        // Runs after the superclass constructor has finished; option 3 is sent as the string "3".
        addParam("option", option.toString())
    }

    override fun createGson(): com.google.gson.Gson {
        return Gson()
    }

    override fun parseNetworkResponse(response: com.android.volley.NetworkResponse?): Response<Pair<Boolean, String>> {
        return try {
            val responsePayload = response?.data ?: ByteArray(0)
            val charset = java.nio.charset.Charset.forName(HttpHeaderParser.parseCharset(response?.headers))
            val result = String(responsePayload, charset)
            // A reply of {"success":true,"message":"Saved"} yields Pair(true, "Saved"); a missing
            // key makes getBoolean or getString throw JSONException.
            val json = JSONObject(result)
            val success = json.getBoolean("success")
            val message = json.getString("message")
            Response.success(Pair(success, message), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    override fun getPriority(): com.android.volley.Request.Priority {
        return com.android.volley.Request.Priority.IMMEDIATE
    }

    companion object {

        private fun buildVoteUrl(motoId: Int): String {
            // As with the report request, getApiBaseUrl must end in a slash; motoId 42 gives a
            // path ending in "motto/vote/42".
            return "https://${ServerConfig.getApiBaseUrl()}motto/vote/$motoId"
        }

    }

}
