/*
 * Fetches a banner as XML with a GET request and walks it with a pull parser, building an
 * AdBannerPOJO from start tags and text. A single tagName variable records context: a plain tag
 * sets it, and a URL or Code child of a known parent appends its name, so later text can be routed
 * by the combined key. End tags are never handled, so the context lasts until the next start tag.
 * Any exception, including a bad width or height, becomes a ParseError.
 */
package app.net.request.banner;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.io.StringReader;

import app.api.AppRequest;
import app.util2.TextFormatter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;

public class AdBannerXmlRequest extends AppRequest<AdBannerPOJO> {
    public String sourceUrl;

    public AdBannerXmlRequest(String pUrl, Response.Listener<AdBannerPOJO> listener, Response.ErrorListener errorListener) {
        super(0, pUrl, listener, errorListener);
        sourceUrl = pUrl;
    }

    @Override
    public Response<AdBannerPOJO> parseNetworkResponse(NetworkResponse pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.data, HttpHeaderParser.parseCharset(pNetworkResponse.headers));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(jsonString));
            // The request URL goes into the result first; the parsed fields are added to it.
            AdBannerPOJO result = new AdBannerPOJO(sourceUrl);

            String tagName = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    // "URL" and "Code" children are tracked as parent tag name + child tag name
                    switch (name) {
                        case "NonLinear":
                            // A resourceType other than HTML or static leaves both the type and
                            // tagName unchanged.
                            if ("HTML".equals(xpp.getAttributeValue(null, "resourceType"))) {
                                result.setType("html5");
                                tagName = "NonLinear";
                            } else if ("static".equals(xpp.getAttributeValue(null, "resourceType"))) {
                                result.setType("url");
                                tagName = "NonLinear";
                            }
                            // Missing or non-numeric width or height makes parseInt throw, which
                            // fails the whole parse.
                            result.setWidth(Integer.parseInt(xpp.getAttributeValue(null, "width")));
                            result.setHeight(Integer.parseInt(xpp.getAttributeValue(null, "height")));
                            break;
                        // Trace for <Impression><URL>x</URL></Impression>: Impression sets tagName
                        // to "Impression", URL makes it "ImpressionURL", and the text "x" is added
                        // as an impression URL.
                        case "URL":
                            if (tagName == null) {
                                tagName = name;
                            } else if (tagName.equals("Impression") || tagName.equals("NonLinearClickThrough")
                                    || tagName.equals("NonLinear")) {
                                // A URL under any other parent, or a second URL after a combined
                                // key, leaves tagName as it is, so its text matches none of the
                                // text cases unless the key was already combined.
                                tagName += "URL";
                            }
                            break;
                        case "Code":
                            if (tagName == null) {
                                tagName = name;
                            } else if (tagName.equals("NonLinear")) {
                                // Only a Code child of NonLinear is combined; elsewhere Code keeps
                                // the parent's context.
                                tagName += "Code";
                            }
                            break;
                        default:
                            tagName = name;
                            break;
                    }
                } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                    switch (tagName) {
                        case "ImpressionURL":
                            String impressionUrl = xpp.getText().trim();
                            if (TextFormatter.INSTANCE.hasText(impressionUrl)) {
                                result.addToImpressionUrl(impressionUrl);
                            }
                            break;
                        case "NonLinearClickThroughURL":
                            String clickThroughUrl = xpp.getText().trim();
                            if (TextFormatter.INSTANCE.hasText(clickThroughUrl)) {
                                result.addToClickThroughUrl(clickThroughUrl);
                            }
                            break;
                        case "NonLinearURL":
                        case "NonLinearCode":
                            // Unlike the two cases above, text is added here without an emptiness
                            // check after trimming.
                            result.addToContent(xpp.getText().trim());
                            break;
                    }
                }
                eventType = xpp.next();
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(pNetworkResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    public Gson createGson() {
        // The XML path never reads gson, so it stays null.
        return null;
    }

}
