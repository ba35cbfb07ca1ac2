/*
 * Fetches the live report configuration with a GET request and turns the response body into a
 * ReportConfigLivePOJO through Gson. The URL is fixed when the request is built, the body is
 * decoded with the charset named in its headers, and parse failures become a Volley ParseError for
 * the error listener instead of a thrown exception.
 */
package app.api

import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.json.JSONException
import pl.pelbetro.mobile.model.pojo.ReportConfigLivePOJO
import app.config.ServerConfig

/**
 * buildReportUrl is called in the superclass constructor argument, so it must sit in the
 * companion: no instance exists yet at that point.
 */
class ReportConfigRequest(listener: Response.Listener<ReportConfigLivePOJO>, errorListener: Response.ErrorListener) : AppRequest<ReportConfigLivePOJO>(com.android.volley.Request.Method.GET, buildReportUrl(), listener, errorListener) {

    override fun createGson(): Gson {
        return Gson()
    }

    override fun parseNetworkResponse(response: com.android.volley.NetworkResponse?): Response<ReportConfigLivePOJO> {
        return try {
            val responsePayload = response?.data ?: ByteArray(0)
            // parseCharset falls back to ISO-8859-1 when the Content-Type header names no charset.
            val charset = java.nio.charset.Charset.forName(HttpHeaderParser.parseCharset(response?.headers))
            val result = String(responsePayload, charset)
            // Gson signals malformed JSON with its own exceptions, not JSONException, so those are
            // caught by a separate handler below.
            val json = gson.fromJson(result, pl.pelbetro.mobile.model.pojo.ReportConfigLivePOJO::class.java)
            Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        } catch (e: JsonParseException) {
            Response.error(ParseError(e))
        }
    }

    /**
     * IMMEDIATE lets Volley take this request ahead of lower-priority requests already queued.
     */
    override fun getPriority(): com.android.volley.Request.Priority {
        return com.android.volley.Request.Priority.IMMEDIATE
    }

    companion object {

        private fun buildReportUrl(): String {
            return "https://${ServerConfig.getApiBaseUrl()}report/config/live"
        }

    }

}
