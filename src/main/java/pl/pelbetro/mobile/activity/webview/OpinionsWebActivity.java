/*
 * Service web view for opinions, with a helper that builds a news item's opinions page URL.
 */
package pl.pelbetro.mobile.activity.webview;

public class OpinionsWebActivity extends ServiceWebActivity
{
	public static String buildNewsOpinionsUrl(String opinionsUrl, int newsId, String newsTitle, boolean showForm)
	{
		// Strips every character outside ASCII letters and digits from the title. For example,
		// base "X/", id 12 and title "Ala ma kota!" give "X/0/Alamakota-n12.html", with
		// "#add_opinion_show" appended when `showForm` is true.
		String url = opinionsUrl.concat("0/").concat(newsTitle.replaceAll("[^a-zA-Z0-9]", "")).concat("-n").concat(String.valueOf(newsId)).concat(".html");
		return showForm ? url + "#add_opinion_show" : url;
	}
}
