/*
 * Submits a contest entry as a form POST and reports the server's success flag with its optional
 * message. The constructor collects the required name, surname and email. It adds phone, city and
 * pesel only when TextFormatter reports text in them, and merges all answers into one field before
 * passing the map to addParams. The reply is read with org.json, not Gson.
 */
package app.api;

import android.util.Pair;

import app.config.ServerConfig;
import app.util2.TextFormatter;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestEntryRequest extends AppRequest<Pair<Boolean, String>>
{
    public static String buildUrl(int contestId)
    {
        return "https://" + ServerConfig.getApiBaseUrl() + "contest/send/" + contestId;
    }

    public ContestEntryRequest(int contestId, Response.Listener<Pair<Boolean, String>> listener, Response.ErrorListener errorListener, String name, String surname, String email, ArrayList<String> answers, String phone, String city, String pesel)
    {
        super(Method.POST, buildUrl(contestId), listener, errorListener);

        Map<String, String> params = new HashMap<>();

        params.put("imie", name);
        params.put("nazwisko", surname);
        params.put("email", email);

        TextFormatter textFormatter = TextFormatter.INSTANCE;

        // When hasText rejects an optional field, its key is left out entirely rather than sent
        // empty.
        if (textFormatter.hasText(phone)) {
            params.put("tel", phone);
        }

        if (textFormatter.hasText(city)) {
            params.put("miasto", city);
        }

        if (textFormatter.hasText(pesel)) {
            params.put("pesel", pesel);
        }

        // Each answer has runs of two or more whitespace characters collapsed to one space and is
        // trimmed, and answers are joined by a blank line, so ["  a   b ", "c"] becomes "a
        // b\n\nc". A null or empty list sends no answer field at all.
        if (answers != null && answers.size() > 0) {
            StringBuilder answerStr = new StringBuilder();

            answerStr.append(answers.get(0).replaceAll("\\s{2,}", " ").trim());

            for (int i = 1; i < answers.size(); i += 1) {
                answerStr.append("\n\n");
                answerStr.append(answers.get(i).replaceAll("\\s{2,}", " ").trim());
            }

            params.put("odpowiedz", answerStr.toString());
        }

        addParams(params);
    }

    @Override
    public Response<Pair<Boolean, String>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);

            // getBoolean and getString throw JSONException when their key is absent, and that is
            // returned as a ParseError.
            boolean success = jsonObject.getBoolean("success");
            String message = jsonObject.getString("message");

            // A message equal to the text null reaches the listener as a Java null.
            if (message.equals("null")) {
                message = null;
            }

            return Response.success(new Pair<>(success, message), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new com.android.volley.ParseError(e));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new Gson();
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
